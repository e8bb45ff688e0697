/*
 * Money value kept as a whole count of 1/scale units, where scale is 10 to the power of decimals.
 * setValue rounds a double into that count, getValue divides it back, and toString prints it as
 * pt-BR currency with exactly decimals fraction digits.
 */
package dranovio.mobile.collector.util;

import com.google.common.base.Strings;

import java.text.NumberFormat;
import java.util.Locale;

public class Money implements Comparable {
    private Long amount = 0L;
    private static Locale locale = new Locale("pt", "BR");
    private int decimals = 2;
    private int scale = 100;

    protected static Locale getLocale() {
        return locale;
    }

    public Money() {
    }

    public Money(double value) {
        this.decimals = 2;
        this.scale = 100;

        this.setValue(value);
    }

    public Money(double value, int decimals) {
        if(decimals > 2){
            this.decimals = decimals;
            // Builds 10^decimals as text, so 3 gives 1000; above 9 decimals the number exceeds int
            // and parseInt throws.
            this.scale = Integer.parseInt("1" + Strings.repeat("0", decimals));
        }

        this.setValue(value);
    }

    public int compareAmount(Money money){
        return Long.compare(this.amount, money.amount);
    }

    public Double getValue(){
        return this.amount.doubleValue() / this.scale;
    }

    public void setValue(Double value) {
        // Math.round rounds halves up, so 0.125 at two decimals becomes 13 cents; a null value
        // throws on unboxing.
        this.amount = Math.round(value * this.scale);
    }

    public String formatWithoutSymbol(){
        String value = this.toString();
        // Removes the "R$" text and the non-breaking space that pt-BR puts after it.
        return value.replace("R$", "").replace("\u00a0", "");
    }

    @Override
    public int compareTo(Object object) {
        // Compares raw unit counts without regard to scale; an argument that is not a Money throws
        // ClassCastException.
        return this.compareAmount((Money) object);
    }

    @Override
    public String toString() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Money.getLocale());
        format.setMinimumFractionDigits(this.decimals);
        format.setMaximumFractionDigits(this.decimals);
        return format.format(this.getValue());
    }
}
