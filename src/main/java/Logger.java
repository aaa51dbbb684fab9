/**
 * Prints messages to standard output; focalLength is FixedMath.fromInt(68).
 */
class Logger {
    static final int focalLength;

    static final void log(String message) {
        System.out.println(message);
    }

    static {
        focalLength = FixedMath.fromInt(Math.min(88, 104) - 20);
    }
}
