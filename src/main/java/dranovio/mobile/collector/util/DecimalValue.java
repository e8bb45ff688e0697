package dranovio.mobile.collector.util;

/**
 * Value rounded to 3 decimals, used to drop floating-point noise from sums of quantities.
 */
public class DecimalValue extends Money {

    public DecimalValue(double value) {
        super(value, 3);
    }
}
