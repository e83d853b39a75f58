package app.session;

/**
 * Stand-in for protobuf-lite's Utf8 state of a sequence cut short by the end of the range.
 * LibraryHelpers.isUtf8 calls it when fewer bytes follow a lead byte than the lead needs, and reads
 * only whether the answer is 0 (complete). Such a tail is never complete: the answer is -1 when a
 * byte in it is not a continuation byte, else the lead byte itself, which is never 0.
 */
public final class Utf8Checks {
    public static int checkTail(byte[] bytes, int index, int limit) {
        for (int i = index; i < limit; i++) {
            if (bytes[i] > -65) {
                return -1;
            }
        }
        return bytes[index - 1];
    }
}
