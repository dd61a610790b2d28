/*
 * Loads the options popup from its FXML on the FX thread and initialises it twice: once for a
 * burger with sauces and an ingredient, once for a menu with one carte. Each run drives the popup
 * by firing its buttons and calling valider, then reads the Object[] from getResult. In that
 * array, index 0 holds the ingredient after Sans Oignons, 1 the options, 2 the quantity, 3 the
 * price, 4 the menu dishes and 5 the discount, and 7 is true after the burger's valider.
 */
package com.telvozo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductTicket;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/**
 * The options popup as the caisse opens it for a burger (sauces: max 2, one free) and for a menu.
 */
public class popUpOptionControllerTest {

    /**
     * Searches only the FlowPane children of pane_options and fires the first button whose text
     * starts with the given text. If none matches it throws IllegalArgumentException with that
     * text, so a missing option fails the test.
     */
    private static void press(popUpOptionController controller, String text) {
        for (Node pane : controller.pane_options.getChildren()) {
            if (pane instanceof FlowPane) {
                for (Node button : ((FlowPane) pane).getChildren()) {
                    if (((Button) button).getText().startsWith(text)) {
                        ((Button) button).fire();
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException(text);
    }

    @Test
    public void optionsWithinTheirLimitFreeOnesAtNoCostAndMenuDishes() throws Exception {
        JRootApp app = TestApp.start();
        // Cheese has OPTION_FREE 1, Sauces (1 to 2, FREE_ABLE) and the ingredient Oignons. Menu
        // has one carte, Accompagnement, with Frites at 0 and Potatoes at 0.5.
        TestApp.sql(app, "INSERT INTO CATEGORIES (ID, NAME) VALUES (1, 'Burgers')",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, PRICESELL, TAXCAT, OPTION_FREE) VALUES (1, 'Cheese', 1, 8.5, 2, 1), (2, 'Frites', 1, 3, 2, 0), "
                + "(3, 'Menu', 1, 12, 2, 0), (4, 'Potatoes', 1, 3.5, 2, 0)",
                "INSERT INTO SUPPLEMENTS (ID, NAME, HAS_OPTIONS, MIN_OPTIONS, MAX_OPTIONS, FREE_ABLE) VALUES (1, 'Sauces', 1, 1, 2, 1)",
                "INSERT INTO SUPPLEMENT_ITEMS (ID, SUPPLEMENT, NAME, PRICE) VALUES (1, 1, 'Ketchup', 0.5), (2, 1, 'Barbecue', 0.7)",
                "INSERT INTO PRODUCT_SUPPLEMENTS (PRODUCT, SUPPLEMENT) VALUES (1, 1)",
                "INSERT INTO INGREDIENTS (ID, NAME) VALUES (1, 'Oignons')",
                "INSERT INTO PRODUCT_INGREDIENTS (PRODUCT, INGREDIENT) VALUES (1, 1)",
                "INSERT INTO MENU_CARTES (ID, PRODUCT, NAME, INDEX_CARTE) VALUES (1, 3, 'Accompagnement', 0)",
                "INSERT INTO CARTE_PRODUCTS (CARTE, PRODUCT, PRICE) VALUES (1, 2, 0), (1, 4, 0.5)");

        Object[] result = TestApp.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/popUp_options.fxml"));
            Parent root = loader.load();
            popUpOptionController controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            // Uses product 1 at 8.5 and a final argument of false; the menu run below passes
            // product 3 at 12.0 and true.
            controller.init(1.0, 1, 8.5, "Cheese", stage, app, 800, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, null, null, null, null,
                    new ArrayList<>(), 0, null, null, null, 0, false);
            // valider before any sauce only sets the minimum message. A third sauce press in a
            // group with a maximum of 2 sets the maximum message, and the result still holds two
            // sauces.
            controller.valider();
            assertTrue(controller.label_message.getText().startsWith("Choisissez au moins 1"), "a sauce is required");
            press(controller, "Ketchup");
            press(controller, "Barbecue");
            press(controller, "Barbecue");
            assertTrue(controller.label_message.getText().startsWith("Maximum 2"));
            press(controller, "Sans Oignons");
            controller.plus();
            controller.valider();
            return controller.getResult();
        });

        // Of the two sauces the first is free and Barbecue costs 0.7, so the price is 8.5 + 0 +
        // 0.7 = 9.2, not multiplied by the quantity 2 set by plus().
        assertTrue((Boolean) result[7]);
        List<OptionItemOrder> options = (List<OptionItemOrder>) result[1];
        assertEquals(2, options.size());
        assertEquals(0.0, options.get(0).getPrice(), "the first sauce is free");
        assertEquals(0.7, options.get(1).getPrice());
        assertEquals(9.2, (Double) result[3], 1e-9);
        assertEquals(2.0, (Double) result[2]);
        assertEquals("Oignons", ((List<ItemOrderInfo>) result[0]).get(0).getNameSupplement());

        Object[] menu = TestApp.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/popUp_options.fxml"));
            Parent root = loader.load();
            popUpOptionController controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            controller.init(1.0, 3, 12.0, "Menu", stage, app, 800, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, null, null, null, null,
                    new ArrayList<>(), 0, null, null, null, 0, true);
            // Potatoes adds its carte price: 12 + 0.5 = 12.5. The 10 typed in the discount field
            // comes back as 10.0, and no options are returned.
            press(controller, "Potatoes");
            controller.text_discount.setText("10");
            controller.valider();
            return controller.getResult();
        });
        assertEquals("Potatoes", ((List<ProductTicket>) menu[4]).get(0).getNameProduct());
        assertEquals(12.5, (Double) menu[3], 1e-9);
        assertEquals(10.0, (Double) menu[5]);
        assertFalse(((List<OptionItemOrder>) menu[1]).iterator().hasNext());
    }
}
