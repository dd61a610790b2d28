/*
 * Checks how the stations read the catalogue through DataLogicSales, and how the caisse edits it
 * through DataLogicItems. start() seeds categories, products, sizes, option groups, ingredients
 * and a menu once, and every test reads those shared rows. The reading tests check display order,
 * filters by order type, lookups by id or barcode, and prices per order type and per size. The
 * editing tests add products and move products and categories, and then check that positions stay
 * unique and gapless.
 */
package com.telvozo.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.basic.BasicException;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.SupplementItemInfo;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The catalogue as the stations read it, and its edition from the caisse.
 */
public class DataLogicSalesCatalogueTest {

    private static JRootApp app;
    /**
     * Reads the catalogue and adds products.
     */
    private static DataLogicSales dlSales;
    /**
     * Saves positions edited at the caisse.
     */
    private static DataLogicItems dlItems;

    @BeforeAll
    public static void catalogue() throws Exception {
        app = TestApp.start();
        dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        dlItems = (DataLogicItems) app.getBean("com.telvozo.dao.DataLogicItems");
        // Burgers (ORDERCATEGORY 0) sorts before Boissons (1), and Sous is made a child of
        // Boissons. Cheese has a barcode, LV = 0 and prices of 9.0 and 8.0 per order type. Frites
        // has two sizes, and Menu Midi two cartes. The Sauces group allows one or two choices.
        // Only Oignons is removable.
        TestApp.sql(app,
                "INSERT INTO CATEGORIES (ID, NAME, ORDERCATEGORY) VALUES (1, 'Boissons', 1), (2, 'Burgers', 0), (3, 'Sous', 2)",
                "UPDATE CATEGORIES SET PARENTID = 1 WHERE ID = 3",
                "INSERT INTO PRODUCTS (ID, CODE, NAME, CATEGORY, PRICESELL, TAXCAT, ORDER_ITEM, LV, DIFFERENT_PRICE, PRICE_SP, PRICE_EMP) VALUES "
                + "(1, '3017620422003', 'Cheese', 2, 8.5, 2, 1, 0, 1, 9.0, 8.0), (2, NULL, 'Double', 2, 11, 2, 0, 1, 0, 0, 0), "
                + "(3, NULL, 'Frites', 2, 3, 2, 2, 1, 0, 0, 0), (4, NULL, 'Menu Midi', 2, 14, 2, 3, 1, 0, 0, 0)",
                "UPDATE PRODUCTS SET MENU = 1 WHERE ID = 4",
                "UPDATE PRODUCTS SET MANY_SIZE = 1 WHERE ID = 3",
                "INSERT INTO PRODUCT_SIZES (PRODUCT, NAME, LABEL_SIZE, PRICE, PRICE_EMP) VALUES (3, 'junior', 'Petite', 2.5, 2.0), (3, 'mega', 'Grande', 4, 3.5)",
                "INSERT INTO SUPPLEMENTS (ID, NAME, HAS_OPTIONS, MIN_OPTIONS, MAX_OPTIONS) VALUES (1, 'Sauces', 1, 1, 2)",
                "INSERT INTO SUPPLEMENT_ITEMS (ID, SUPPLEMENT, NAME, PRICE) VALUES (1, 1, 'Mayonnaise', 0), (2, 1, 'Barbecue', 0.5)",
                "INSERT INTO PRODUCT_SUPPLEMENTS (PRODUCT, SUPPLEMENT) VALUES (1, 1)",
                "INSERT INTO INGREDIENTS (ID, NAME) VALUES (1, 'Oignons'), (2, 'Pain')",
                "INSERT INTO PRODUCT_INGREDIENTS (PRODUCT, INGREDIENT, REMOVABLE) VALUES (1, 1, 1), (1, 2, 0)",
                "INSERT INTO MENU_CARTES (ID, PRODUCT, NAME, INDEX_CARTE) VALUES (1, 4, 'Plat', 0), (2, 4, 'Accompagnement', 1)",
                "INSERT INTO CARTE_PRODUCTS (CARTE, PRODUCT, PRICE) VALUES (1, 1, 0), (1, 2, 1.5), (2, 3, 0)");
    }

    private static List<String> names(List<ProductInfoExt> products) {
        return products.stream().map(ProductInfoExt::getName).collect(Collectors.toList());
    }

    @Test
    public void categoriesAndProductsInDisplayOrder() throws Exception {
        List<String> categories = dlSales.getRootCategories().stream().map(CategoryInfo::getName).collect(Collectors.toList());
        // Ordered by ORDERCATEGORY, with the child category Sous left out.
        assertTrue(categories.indexOf("Burgers") < categories.indexOf("Boissons"));
        assertFalse(categories.contains("Sous"), "only the root categories");
        // Category 2's products in ORDER_ITEM order 0 to 3.
        assertEquals(List.of("Double", "Cheese", "Frites", "Menu Midi"), names(dlSales.getProductCatalog(2)));
    }

    @Test
    public void orderTypeFilterAndPrices() throws Exception {
        // The "lv" list drops Cheese, the only product with LV = 0.
        assertEquals(List.of("Double", "Frites", "Menu Midi"), names(dlSales.getProductCatalogType(2, "lv")));
        // In category 2's "emp" list, Cheese comes second.
        ProductInfoExt cheese = dlSales.getProductCatalogType(2, "emp").get(1);
        assertTrue(cheese.isDifferent_price());
        assertEquals(9.0, cheese.getPrice_sp());
        assertEquals(8.0, cheese.getPrice_emp());
        // The product keeps its base price of 8.5 next to the flagged per-type prices.
        assertEquals(8.5, cheese.getPriceSell());
    }

    @Test
    public void productByIdOrBarcode() throws Exception {
        assertEquals("Cheese", dlSales.getProductInfoByCode("3017620422003").getName());
        // An unknown barcode and id −1 both give null rather than an exception.
        assertNull(dlSales.getProductInfoByCode("0000000000000"));
        assertNull(dlSales.getProductInfoById(-1));
        // Product 1 has no PRINTER set and reports −1.
        assertEquals(-1, dlSales.getProductInfoById(1).getPrinterID());
    }

    @Test
    public void sizesAndTheirPrices() throws Exception {
        ProductInfoExt frites = dlSales.getProductInfoById(3);
        assertTrue(frites.isMany_size());
        assertEquals(2, frites.getListSizes().size());
        // The junior size's price of 2.5 is exposed directly, and the mega size's emp price is
        // 3.5.
        assertEquals(2.5, frites.getPrice_junior());
        assertEquals(3.5, frites.getPrice_emp_mega());
        // No senior size exists, so its price reads 0.0.
        assertEquals(0.0, frites.getPrice_senior());
    }

    @Test
    public void optionGroupsIngredientsAndMenus() throws Exception {
        assertEquals(1, dlSales.getSupplementsByProduct(1).size());
        assertEquals(2, dlSales.getSupplementsByProduct(1).get(0).getMax_options());
        // Items in insertion order, while the alphabetical variant puts Barbecue first.
        assertEquals(List.of("Mayonnaise", "Barbecue"), dlSales.getSuppelementsItem(1).stream().map(SupplementItemInfo::getName).collect(Collectors.toList()));
        assertEquals("Barbecue", dlSales.getSuppelementsItemOrderAlpha(1).get(0).getName());
        // Item 2 (Barbecue) belongs to option group 1.
        assertEquals(1, dlSales.getSuppelementById(2).getId_supplement());
        assertEquals(2, dlSales.getIngredientsByProducts(1).size());
        assertEquals("Oignons", dlSales.getIngredientsByProductsPop(1).get(0).getName());
        // The popup variant lists only removable ingredients: Oignons, not Pain.
        assertEquals(1, dlSales.getIngredientsByProductsPop(1).size());
        assertTrue(dlSales.getSupplementsByProduct(2).isEmpty());

        // Cartes come in INDEX_CARTE order.
        assertEquals(List.of("Plat", "Accompagnement"), dlSales.getCartesByItem(4).stream().map(c -> c.getName()).collect(Collectors.toList()));
        List<ProductInfoExt> plats = dlSales.getProductsByPlat(1);
        assertEquals(List.of("Double", "Cheese"), names(plats));
        // In a carte the price is the carte's extra charge (1.5), not the product's own price of
        // 11.
        assertEquals(1.5, plats.get(0).getPriceSell(), "the extra charge of the dish");
    }

    @Test
    public void productAddedThenReadBack() throws Exception {
        ProductInfoExt product = new ProductInfoExt();
        product.setName("Salade");
        product.setCategoryid(1);
        product.setTaxCategoryID(2);
        product.setPriceSell(7.5);
        product.setOrder_item(5);
        product.setSp(true);
        product.setEmp(false);
        // An empty code is accepted, and further products with an empty code are too, as asserted
        // below.
        product.setCode("");
        ProductInfoExt stored = dlSales.addProduct(product);

        assertEquals("Salade", dlSales.getProductInfoById(stored.getID()).getName());
        assertEquals(7.5, stored.getM_dPriceSell());
        assertEquals(2, stored.getTaxCategoryID());
        // Tax category 2 has a rate of 0.10.
        assertEquals(0.10, dlSales.getTaxById(stored.getTaxCategoryID()).getRate());
        // Only offered "sp", so the product is listed for "sp" and not for "emp".
        assertTrue(names(dlSales.getProductCatalogType(1, "sp")).contains("Salade"));
        assertFalse(names(dlSales.getProductCatalogType(1, "emp")).contains("Salade"));
        assertNotEquals(stored.getID(), dlSales.addProduct(product).getID(), "a second product without a code");
        product.setCode("3017620422003");
        // Re-using Cheese's barcode fails with BasicException.
        assertThrows(BasicException.class, () -> dlSales.addProduct(product), "a code given stays unique");
    }

    @Test
    public void movedProductsAndCategoriesKeepUniquePositions() throws Exception {
        // Desserts takes ORDERCATEGORY 3, with products A to D at positions 0 to 3.
        TestApp.sql(app, "INSERT INTO CATEGORIES (ID, NAME, ORDERCATEGORY) VALUES (4, 'Desserts', 3)",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, TAXCAT, ORDER_ITEM) VALUES (10, 'A', 4, 1, 0), (11, 'B', 4, 1, 1), (12, 'C', 4, 1, 2), (13, 'D', 4, 1, 3)");
        ProductInfoExt a = dlSales.getProductInfoById(10);
        a.setOrder_item(2);
        // The second argument is the position the product leaves. Moving A from 0 to 2 shifts B
        // and C down one place: B, C, A, D at 0, 1, 2, 3.
        dlItems.updateProductCaisse(a, 0);
        assertEquals(List.of("B", "C", "A", "D"), names(dlSales.getProductCatalog(4)));
        assertEquals(List.of(0, 1, 2, 3), dlSales.getProductCatalog(4).stream().map(ProductInfoExt::getOrder_item).collect(Collectors.toList()));

        ProductInfoExt d = dlSales.getProductInfoById(13);
        d.setName("Dame blanche");
        d.setOrder_item(0);
        // Moving D from 3 to 0 shifts the others up, and the new name is saved in the same call.
        dlItems.updateProductCaisse(d, 3);
        assertEquals(List.of("Dame blanche", "B", "C", "A"), names(dlSales.getProductCatalog(4)));

        // Index 2 is Desserts, after Burgers (0) and Boissons (1).
        CategoryInfo desserts = dlSales.getRootCategories().get(2);
        desserts.setOrdercategory(0);
        // Moving Desserts from 3 to 0 pushes Burgers to 1 and Boissons to 2, leaving positions 0,
        // 1, 2 with no gap.
        dlItems.updateCategoryCaisse(desserts, 3);
        assertEquals(List.of("Desserts", "Burgers", "Boissons"), dlSales.getRootCategories().stream().map(CategoryInfo::getName).collect(Collectors.toList()));
        assertEquals(List.of(0, 1, 2), dlSales.getRootCategories().stream().map(CategoryInfo::getOrdercategory).collect(Collectors.toList()));
    }
}
