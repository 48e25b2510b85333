/* For the native stand-ins: what they need to know of H.264. */
#ifndef H264_H
#define H264_H

/* Whether Annex B data holds an SPS (NAL type 7) or an IDR slice (5): a key frame. */
static int key_frame(const unsigned char *p, int n) {
    for (int i = 0; i + 3 < n; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1 && ((p[i + 3] & 31) == 5 || (p[i + 3] & 31) == 7))
            return 1;
    }
    return 0;
}

#endif
