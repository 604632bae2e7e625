package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** App-wide helpers. */
public class AppUtils {

    /** Rounds an amount to two decimals, halves up (16.666 -> 16.67). */
    public static double round(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
