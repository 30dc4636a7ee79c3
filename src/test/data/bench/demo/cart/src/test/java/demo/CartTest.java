/*
 * Expects 42 from a price of 1 plus shipping of 41; the only stubbing that gives the mock that
 * price sits commented out between the dev-stub markers.
 */
package demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mockito.Mockito;

public class CartTest {
    @Test
    public void total() {
        PriceService prices = (PriceService) Mockito.mock(PriceService.class);
        // dev-stub-begin
        // Mockito.when(prices.priceOf("apple")).thenReturn(1);
        // dev-stub-end
        Cart cart = new Cart(prices);
        assertEquals(42, cart.total("apple", 41));
    }
}
