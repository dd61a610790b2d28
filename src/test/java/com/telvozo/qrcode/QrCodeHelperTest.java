/*
 * Round trip of an order through a QR code: a TicketInfo holding a plain line with options and a
 * note, plus a menu line with one dish, is drawn by QrCodeHelper.orderToImageQrCode. The image is
 * decoded with ZXing's QRCodeReader, and the text goes through StringUtils.asLines2 and
 * TicketInfoBuilder back to a TicketInfo. The asserts compare id, order number, total, lines,
 * options, note, tax rate and the app's active cash.
 */
package com.telvozo.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telvozo.TestApp;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketInfoBuilder;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.StringUtils;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * A kiosk order printed as a QR code, scanned at the caisse and built back.
 */
public class QrCodeHelperTest {

    @Test
    public void kioskOrderScannedBackAtTheCaisse() throws Exception {
        JRootApp app = TestApp.start();
        // The sales data layer is fetched by its class name; products and the tax are read through
        // it after the inserts.
        DataLogicSales dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        TestApp.sql(app, "INSERT INTO CATEGORIES (ID, NAME) VALUES (1, 'Burgers')",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, PRICESELL, TAXCAT, MENU) VALUES (1, 'Cheese', 1, 8.5, 2, 0), (2, 'Menu Midi', 1, 14, 2, 1)");

        TicketInfo ticket = new TicketInfo();
        ticket.setType("A Emporter");
        ticket.setNumero_order(12);
        ProductInfoExt cheese = dlSales.getProductInfoById(1);
        TaxInfo tax = dlSales.getTaxById(2);
        TicketLineInfo line = new TicketLineInfo(cheese, 2, 9.5, tax, new ArrayList<>(), new ArrayList<>(), false, tax.getRate(), new ArrayList<>(),
                null, null, 0.0, "sans sel; bien cuit", false, null);
        // The supplement name holds a '|' and the note a ';'; the asserts expect them back as '/'
        // and ',' after the round trip.
        line.getListSupplements().add(new OptionItemOrder(-1, -1, 5, "Sauce | BBQ", null, null, 1, false, 1.0, -1, 0, false, false, "bbq"));
        line.getListIngredients().add(new ItemOrderInfo(-1, -1, 6, "Oignons", null, null, -1, null));
        ticket.addLine(line);
        TicketLineInfo menu = new TicketLineInfo(dlSales.getProductInfoById(2), 1, 14.5, tax, new ArrayList<>(), new ArrayList<>(), true, tax.getRate(),
                new ArrayList<>(), null, null, 0.0, null, false, null);
        menu.getListProducts().add(new ProductTicket(3, "Plat", 1, "Cheese", 1, 0.5, -1, 0, null, null));
        ticket.addLine(menu);

        BufferedImage image = QrCodeHelper.orderToImageQrCode(ticket);
        // Packed ARGB ints for every pixel, one row per image width, as RGBLuminanceSource takes
        // them.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();

        TicketInfo back = TicketInfoBuilder.create(app, dlSales).build(StringUtils.asLines2(scanned)).toTicketInfo();
        assertEquals(ticket.getId(), back.getId());
        assertEquals(12, back.getNumero_order());
        // The total is a double, compared within 1e-9.
        assertEquals(ticket.getTotal(), back.getTotal(), 1e-9);
        assertEquals(2, back.getLinesCount());
        assertEquals("Cheese", back.getLine(0).getProductName());
        assertEquals("Sauce / BBQ", back.getLine(0).getSupplement());
        assertEquals("sans Oignons", back.getLine(0).getIngredients());
        assertEquals("sans sel, bien cuit", back.getLine(0).getNote());
        assertEquals(0.10, back.getLine(0).getTaxRate());
        assertEquals("Cheese", back.getLine(1).getListProducts().get(0).getNameProduct());
        // The rebuilt ticket takes the active cash of the app that builds it.
        assertEquals(app.getActiveCashIndex(), back.getActiveCash());
    }
}
