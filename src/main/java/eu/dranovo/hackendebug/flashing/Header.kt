package eu.dranovo.hackendebug.flashing

/** The receiver that AndroidImageParser's header { } builder creates and configures. */
class Header
