package com.galridex.reader.utility;

public class GstinValidator {

    public static boolean matchesPattern(String gstIn, String pattern) {
        gstIn = gstIn.trim();
        return gstIn.matches(pattern);
    }

    /**
     * Compute the checkdigit. *
     *
     * @param gstin
     * @return the gstin with checkdigit concatenated.
     * @throws Exception
     */
    public static String computeCheckDigit(String gstin) {
        if (gstin == null) {
            throw sneakyThrow(new Exception("GSTIN supplied for checkdigit calculation is null"));
        }


        char[] CODE_POINTS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

        char[] chars = gstin.trim().toUpperCase().toCharArray();
        int factor = 2;
        int sum = 0;
        int n = CODE_POINTS.length;

        // Starting from the right and working at the input
        // form right to left, set each character to an integer
        // within the group of valid characters.
        for (int i = chars.length - 1; i >= 0; i--) {
            int codePoint = -1;
            for (int j = 0; j < CODE_POINTS.length; j++) {
                if (CODE_POINTS[j] == chars[i]) {
                    codePoint = j;
                }
            }

            int digit = factor * codePoint;
            factor = (factor == 2) ? 1 : 2;
            digit = (digit / n) + (digit % n);
            sum += digit;
        }

        int checkCodePoint = (n - (sum % n)) % n;
        return gstin + CODE_POINTS[checkCodePoint];
    }

    /**
     * Validate the given GSTIN
     *
     * @return true if the input is syntactically valid, false otherwise.
     */
    public static boolean isValidGstin(String gstIn) {
        try {

            if (matchesPattern(gstIn, "[0-9]{2}[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}[1-9A-Za-z]{1}[Z]{1}[0-9a-zA-Z]{1}")) {

                if (hasValidCheckDigit(gstIn)) {

                    return true;
                } else {
                    return false;
                }
            } else {

                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Validate that the given GSTIN's checkdigit is valid
     *
     * @param gstin
     * @return true if the checkdigit is valid, false otherwise.
     * @throws Exception
     */
    private static boolean hasValidCheckDigit(String gstin) {
        gstin = gstin.trim().toUpperCase();
        String trimmedGstin = gstin.substring(0, (gstin.length() - 1));

        String gstinWithCheckDigit = computeCheckDigit(trimmedGstin);

        return gstin.toString().trim().equals(gstinWithCheckDigit);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
