/*
 * Computes an item's total as the price from the given PriceService plus shipping, and throws when
 * that price is negative.
 */
package demo;

public class Cart {
    private final PriceService prices;

    public Cart(PriceService prices) {
        this.prices = prices;
    }

    public int total(String item, int shipping) {
        int price = prices.priceOf(item);
        if (price < 0) {
            throw new IllegalStateException("negative price for " + item);
        }
        return price + shipping;
    }
}
