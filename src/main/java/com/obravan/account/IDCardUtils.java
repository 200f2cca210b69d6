package com.obravan.account;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/**
 * Checks a name and an 18-character resident ID number (GB 11643: 17 digits with the birth date at
 * 7-14, then the ISO 7064 MOD 11-2 check character, X for 10).
 */
public class IDCardUtils {

    public static final int ERROR_LENGTH = 1;
    public static final int ERROR_DIGITS = 2;
    public static final int ERROR_BIRTH_DATE = 3;
    public static final int ERROR_CHECK_CODE = 4;

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";
    private static final DateTimeFormatter BIRTH_DATE = DateTimeFormatter.ofPattern("uuuuMMdd")
            .withResolverStyle(ResolverStyle.STRICT);

    private final String idNo;

    public IDCardUtils(String idNo) {
        this.idNo = idNo;
    }

    /**
     * Chinese characters, with the parts of a name joined by "·".
     */
    public static boolean isValidName(String name) {
        return name != null && name.matches("[\\u4e00-\\u9fff]+(·[\\u4e00-\\u9fff]+)*");
    }

    /**
     * 0 when the number is valid, else one of the ERROR_ codes.
     */
    public int isCorrect() {
        if (idNo == null || idNo.length() != 18) {
            return ERROR_LENGTH;
        }
        if (!idNo.substring(0, 17).matches("[0-9]{17}") || !idNo.substring(17).matches("[0-9Xx]")) {
            return ERROR_DIGITS;
        }
        try {
            LocalDate birth = LocalDate.parse(idNo.substring(6, 14), BIRTH_DATE);
            if (birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) {
                return ERROR_BIRTH_DATE;
            }
        } catch (Exception e) {
            return ERROR_BIRTH_DATE;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(idNo.charAt(17)) ? 0 : ERROR_CHECK_CODE;
    }
}
