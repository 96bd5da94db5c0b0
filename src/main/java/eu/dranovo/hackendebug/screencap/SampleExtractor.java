package eu.dranovo.hackendebug.screencap;

/**
 * Source of the H.264 samples that ScreenServerRenderer decodes, with the stream's size and bitrate.
 */
public interface SampleExtractor {
    H264Sample getNextSample();

    int getSampleCount();

    int getSampleWidth();

    int getSampleHeight();

    int getBitrate();

    void setExtractedFrameSize(int width, int height);
}
