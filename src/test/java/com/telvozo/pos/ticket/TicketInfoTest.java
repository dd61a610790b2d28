/*
 * In-memory tests of TicketInfo and TicketLineInfo with no app or database: totals under line,
 * percent and amount discounts, and units paid; the kitchen texts of a menu line and of its
 * dishes; and clone. line() builds a named product line with empty option lists, tax rate 0.10 and
 * the given multiply, price and discount, which each test adds to a ticket or fills further.
 */
package com.telvozo.pos.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The amounts of an order and what the kitchen reads of its lines.
 */
public class TicketInfoTest {

    static TicketLineInfo line(String name, double multiply, double price, double discount) {
        ProductInfoExt product = new ProductInfoExt();
        product.setName(name);
        // Arguments are positional: discount sits in the twelfth place, after the 0.10 rate and
        // the three lists; the tax and the rest are null or false.
        return new TicketLineInfo(product, multiply, price, null, new ArrayList<>(), new ArrayList<>(), false, 0.10, new ArrayList<>(),
                null, null, discount, null, false, null);
    }

    @Test
    public void totalsWithPercentAndAmountDiscounts() {
        TicketInfo ticket = new TicketInfo();
        ticket.addLine(line("Burger", 2, 10.0, 0));
        // Café's discount of 100 is read back by getDiscount() as the amount 2.0, and the real
        // total stays 2 × 10 = 20.
        ticket.addLine(line("Café", 1, 2.0, 100));
        // A blank line marked as next; it makes isHasNext() true, and getLineSize() at the end
        // gives 2 for the three lines added.
        TicketLineInfo next = new TicketLineInfo();
        next.setNext(true);
        ticket.addLine(next);

        assertEquals(20.0, ticket.getRealTotal(), 1e-9, "an offered line (100 %) counts nothing");
        assertEquals(2.0, ticket.getLine(1).getDiscount(), 1e-9);
        assertTrue(ticket.isHasNext());

        ticket.setTypeDiscount("pourcentage");
        ticket.setDiscount(10);
        // Percent: 10 % of 20 gives 18, with a discount amount of 2.
        assertEquals(18.0, ticket.getTotal(), 1e-9);
        assertEquals(2.0, ticket.getDiscountAmount(), 1e-9);

        ticket.setTypeDiscount("montant");
        ticket.setDiscount(5);
        // Amount: 20 − 5 = 15; with 50 the total stops at 0 instead of −30.
        assertEquals(15.0, ticket.getTotal(), 1e-9);
        ticket.setDiscount(50);
        assertEquals(0.0, ticket.getTotal(), 1e-9, "an amount never takes more than the total");

        ticket.setDiscount(0);
        // With the ticket discount back at 0, one of the two burgers paid leaves 10 due.
        ticket.getLine(0).setUnits_paid(1);
        assertEquals(10.0, ticket.getTotal(), 1e-9, "the units paid are no longer due");
        assertEquals(2, ticket.getLineSize());
    }

    @Test
    public void kitchenTextsOfTheLineAndOfEachDish() {
        TicketLineInfo menu = line("Menu Midi", 1, 14.0, 0);
        ProductTicket burger = new ProductTicket(1, "Plat", 7, "Burger", 1, 0.0, -1, 0, null, null);
        ProductTicket frites = new ProductTicket(2, "Accompagnement", 8, "Frites", 1, 0.0, -1, 1, null, null);
        menu.setListProducts(new ArrayList<>(List.of(burger, frites)));
        // This supplement carries the burger dish's ids and names and shows with its quantity 2;
        // the next one, with -1 ids and null names, is read at line level by getSupplement().
        menu.getListSupplements().add(new OptionItemOrder(1, 7, 30, "Cheddar", "Burger", "Plat", 2, false, 1.0, 0, 0, false, false, false));
        menu.getListSupplements().add(new OptionItemOrder(-1, -1, 31, "Sauce BBQ", null, null, 1, false, 0.0, -1, 0, false, false, "bbq"));
        menu.getListIngredients().add(new ItemOrderInfo(1, 7, 40, "Oignons", "Burger", "Plat", 0, null));

        assertEquals("2 Cheddar", menu.getItemSupplement(burger));
        assertEquals("sans Oignons", menu.getItemIngredients(burger));
        assertNull(menu.getItemSupplement(frites));
        assertEquals("Sauce BBQ", menu.getSupplement());
        // The only ingredient is tied to the burger dish, so the line-level text is null.
        assertNull(menu.getIngredients());
    }

    @Test
    public void cloneIsADeepCopy() {
        TicketInfo ticket = new TicketInfo();
        ticket.setTable(new TableInfo(3, 12));
        ticket.addLine(line("Burger", 1, 10.0, 0));

        // The copy keeps the id and the table's number 12, but its lines are separate objects:
        // multiply 5 on the copy leaves the original at 1.
        TicketInfo copy = (TicketInfo) ticket.clone();
        copy.getLine(0).setMultiply(5);

        assertEquals(ticket.getId(), copy.getId());
        assertEquals(12, copy.getNumTable());
        assertNotSame(ticket.getLine(0), copy.getLine(0));
        assertEquals(1.0, ticket.getLine(0).getMultiply());
    }
}
