/*
 * Source of an item's integer price, which Cart adds shipping to.
 */
package demo;

public interface PriceService {
    int priceOf(String item);
}
