package eu.dranovo.hackendebug.files

/**
 * The MIME types the Files tab treats as zip archives: they get the zip icon and the Extract item.
 */
fun getZipMimeTypes(): List<String> = listOf(
    "application/zip",
    "application/x-zip-compressed",
    "application/java-archive",
    "application/vnd.android.package-archive"
)
