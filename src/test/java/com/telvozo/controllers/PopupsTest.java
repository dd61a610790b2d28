/*
 * Opens each popup's FXML on the JavaFX thread and calls its controller's init. It then drives the
 * popup by firing buttons and typing into fields, and compares the array returned by getResult
 * with the expected one. stage and root hold the popup opened last, and fire and type act on that
 * root, so open must come before them. All the work of a test on the popup runs inside one onFx
 * call.
 */
package com.telvozo.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.telvozo.TestApp;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.LivreurInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductSizeInfo;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TaxInfo;
import java.util.List;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The popups give the callers the results they read, from their buttons.
 */
public class PopupsTest {

    /**
     * Replaced by each call to open, so a second open in the same test makes the helpers act on
     * the new popup.
     */
    private Stage stage;
    private Parent root;

    @BeforeAll
    public static void startFx() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // already started
        }
        // Without this, closing the last shown popup would end the JavaFX runtime, and the later
        // tests need it.
        Platform.setImplicitExit(false);
    }

    private <T> T open(String fxml) throws Exception {
        // The FXML is read from /fxml/ on the classpath. The controller is returned as whatever
        // type the caller assigns it to.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/" + fxml));
        root = loader.load();
        stage = new Stage();
        stage.setScene(new Scene(root));
        stage.show();
        return loader.getController();
    }

    /**
     * Searches depth-first through the children lists only, matching a button whose text starts
     * with the given text. The first match wins, and null means none.
     */
    private static ButtonBase find(Parent parent, String text) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof ButtonBase && ((ButtonBase) node).getText().startsWith(text)) {
                return (ButtonBase) node;
            }
            ButtonBase found = node instanceof Parent ? find((Parent) node, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void fire(String text) {
        find(root, text).fire();
    }

    private void type(String id, String text) {
        ((TextInputControl) root.lookup("#" + id)).setText(text);
    }

    @Test
    public void sizeGivesTheChosenSize() throws Exception {
        // The popup returns the chosen size and true, and closes its stage.
        ProductSizeInfo senior = new ProductSizeInfo("senior", "senior", 9, 9, 9, 9, 9, 9, 9, 1);
        Object[] result = TestApp.onFx(() -> {
            sizeProductController c = open("popUp_size.fxml");
            c.init(stage, List.of(new ProductSizeInfo("junior", "junior", 7, 7, 7, 7, 7, 7, 7, 1), senior));
            fire("senior");
            return c.getResult();
        });
        assertArrayEquals(new Object[]{senior, true}, result);
        assertFalse(stage.isShowing());
    }

    @Test
    public void diversGivesNumbersEvenCancelled() throws Exception {
        TaxInfo tax = new TaxInfo();
        // Cancelling still gives a price of 0.0, a quantity of 1.0 and false as the last element.
        Object[] cancelled = TestApp.onFx(() -> {
            diversController c = open("popUp_Divers.fxml");
            c.init(stage, List.of(tax), List.of());
            fire("Annuler");
            return c.getResult();
        });
        assertEquals(0.0, (double) cancelled[1]);
        assertEquals(1.0, (double) cancelled[3]);
        assertEquals(false, cancelled[4]);
        Object[] valid = TestApp.onFx(() -> {
            diversController c = open("popUp_Divers.fxml");
            c.init(stage, List.of(tax), List.of());
            // A price typed with a comma, 2,5, is read as 2.5. The name defaults to Divers.
            type("text_price", "2,5");
            fire("Valider");
            return c.getResult();
        });
        assertArrayEquals(new Object[]{tax, 2.5, "Divers", 1.0, true}, valid);
    }

    @Test
    public void weightFromTheKeypad() throws Exception {
        Object[] result = TestApp.onFx(() -> {
            WeightController c = open("popUp_weight.fxml");
            c.init(stage);
            // The keys 1, . and 5 make 1.5.
            fire("1");
            fire(".");
            fire("5");
            fire("Valider");
            return c.getResult();
        });
        assertArrayEquals(new Object[]{1.5, true}, result);
    }

    @Test
    public void discountPercentOrAmount() throws Exception {
        Object[][] results = TestApp.onFx(() -> {
            DiscountController c = open("popUp_discount.fxml");
            // Read before any press, the result holds the 5 and "pourcentage" passed to init, with
            // false.
            c.init(stage, null, 50, "pourcentage", 5);
            Object[] cancelled = c.getResult();
            fire("Montant");
            // 60, above the 50 passed to init, leaves the flag false. The later 20 is accepted as
            // an amount.
            type("text_value", "60");
            fire("Valider");
            Object[] tooMuch = c.getResult();
            type("text_value", "20");
            fire("Valider");
            Object[] amount = c.getResult();
            c = open("popUp_discount.fxml");
            // With a null type and 0, the value entered is taken as a percentage.
            c.init(stage, null, 50, null, 0);
            type("text_value", "10");
            fire("Valider");
            return new Object[][]{cancelled, tooMuch, amount, c.getResult()};
        });
        assertArrayEquals(new Object[]{5.0, "pourcentage", false}, results[0]);
        assertEquals(false, results[1][2]);
        assertArrayEquals(new Object[]{20.0, "montant", true}, results[2]);
        assertArrayEquals(new Object[]{10.0, "pourcentage", true}, results[3]);
    }

    @Test
    public void editProductGivesTheOldPosition() throws Exception {
        ProductInfoExt product = new ProductInfoExt();
        product.setName("Frites");
        product.setOrder_item(3);
        Object[] result = TestApp.onFx(() -> {
            editProductController c = open("popUp_editProduct.fxml");
            c.init(stage, product);
            type("text_position", "1");
            type("text_price", "3.5");
            fire("Valider");
            return c.getResult();
        });
        // The result holds the position before the edit, 3. The popup has written the new position
        // 1 and the price 3.5 into the product itself.
        assertArrayEquals(new Object[]{product, 3, true}, result);
        assertEquals(1, product.getOrder_item());
        assertEquals(3.5, product.getPriceSell());
    }

    @Test
    public void bipperAndSeparate() throws Exception {
        Object[] result = TestApp.onFx(() -> {
            BipperSepareController c = open("popUp_bipper.fxml");
            c.init(stage, null, true, true, 550);
            fire("Valider");
            // Valider without a pager number must leave the popup open.
            assertTrue(stage.isShowing(), "pager number required");
            type("text_bipper", "12");
            fire("A Emporter");
            fire("Paiement");
            fire("Valider");
            return c.getResult();
        });
        assertArrayEquals(new Object[]{12, "A Emporter", true, true}, result);
    }

    @Test
    public void closedWithXGivesFalse() throws Exception {
        Object[] result = TestApp.onFx(() -> {
            separeController c = open("popUp_paymentSepare.fxml");
            c.init(stage);
            // Closing the window directly instead of through a button must give false for both
            // flags.
            stage.close();
            return c.getResult();
        });
        assertArrayEquals(new Object[]{false, false}, result);
    }

    @Test
    public void livraisonUpdateNeedsADriver() throws Exception {
        LivreurInfo paul = new LivreurInfo(4, "Paul", "06");
        Object[] result = TestApp.onFx(() -> {
            popLivraisonController c = open("popUp_livraison.fxml");
            // Paul is already chosen, so Valider without any change returns him together with the
            // time and payment given to init.
            c.init(null, stage, List.of(new LivreurInfo(3, "Ali", "07"), paul), paul, "20:30", "CB", true);
            fire("Valider");
            return c.getResult();
        });
        assertArrayEquals(new Object[]{paul, "CB", "20:30", true}, result);
    }

    @Test
    public void tableShowsOnlyFreeTables() throws Exception {
        // Starts the whole application here because the table popup reads its tables from the
        // database through the app.
        JRootApp app = TestApp.start();
        // Table 21 is available and table 22 is not, so only 21 may get a button.
        TestApp.sql(app, "INSERT INTO TABLES_SALLE (SALLE, NUMBER, AVAILABLE) VALUES (1, 21, 1), (1, 22, 0)");
        Object[] result = TestApp.onFx(() -> {
            TableController c = open("popUp_Table.fxml");
            c.init(stage, app);
            stage.sizeToScene();
            // Applying CSS and laying out before searching, so that the nodes the controls' skins
            // create are among the children that find walks.
            root.applyCss();
            root.layout();
            assertNull(find(root, "22"));
            fire("21");
            type("text_couverts", "4");
            fire("Valider");
            return c.getResult();
        });
        assertEquals(21, ((TableInfo) result[0]).getNumber());
        assertEquals(4, (int) result[1]);
        assertEquals(true, result[2]);
    }
}
