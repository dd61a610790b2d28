/*
 * Writes a ticket as one line of text, with records separated by "|" and fields by ";", and
 * encodes that text as a black and white QR image. Every record passes through join and field,
 * which keep separators out of the values so the split on the reading side stays aligned.
 * orderToImageQrCode relies on orderToText, so any change in the record layout changes the image
 * content.
 */
package com.telvozo.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * The QR code of a kiosk order, that the caisse scans to take its payment.
 * The order is written as lines separated by "|", fields by ";", with no line break:
 * T;id;number;type / L;product;quantity;price;size;size name;discount;note / O;carte;product;option;number;price;index;free;name
 * / I;carte;product;ingredient;index;name / P;carte;carte name;product;product name;number;price;printer;index / N;text
 */
public class QrCodeHelper {

    public static final String LINE_SEPARATOR = "|";
    private static final int SIZE = 300;

    private static String field(Object value) {
        // Null becomes an empty field so the field count stays fixed. Inside a value, ";" becomes
        // ",", "|" becomes "/", and a newline becomes a space; for example the note "sans sel;
        // bien cuit" is written as "sans sel, bien cuit".
        return value == null ? "" : value.toString().replace(";", ",").replace(LINE_SEPARATOR, "/").replace("\n", " ");
    }

    private static String join(Object... values) {
        List<String> fields = new ArrayList<>();
        for (Object value : values) {
            fields.add(field(value));
        }
        return String.join(";", fields);
    }

    public static String orderToText(TicketInfo ticket) {
        List<String> lines = new ArrayList<>();
        // The header record is always written first.
        lines.add(join("T", ticket.getId(), ticket.getNumero_order(), ticket.getType()));
        for (TicketLineInfo line : ticket.getLines()) {
            // A course separator writes only its N record and skips the product, option,
            // ingredient and dish records.
            if (line.isNext()) {
                lines.add(join("N", line.getNextRetourn()));
                continue;
            }
            // Numbers are written with toString, so a quantity of 2 appears as "2.0" and a price
            // of 12.5 as "12.5".
            lines.add(join("L", line.getProductID(), line.getMultiply(), line.getPrice(), line.getSizeProduct(), line.getName_sizeProduct(),
                    line.getValueDiscount(), line.getNote()));
            // The option, ingredient and dish records come right after the L record of their line,
            // in that order.
            for (OptionItemOrder option : line.getListSupplements()) {
                lines.add(join("O", option.getIdCarte(), option.getIdProduct(), option.getSupplement(), option.getNumberOption(), option.getPrice(),
                        option.getIndex_carte(), option.getNumber_free(), option.getNameSupplement()));
            }
            for (ItemOrderInfo ingredient : line.getListIngredients()) {
                lines.add(join("I", ingredient.getIdCarte(), ingredient.getIdProduct(), ingredient.getSupplement(), ingredient.getIndex_carte(),
                        ingredient.getNameSupplement()));
            }
            for (ProductTicket product : line.getListProducts()) {
                lines.add(join("P", product.getIdCarte(), product.getNameCarte(), product.getIdProduct(), product.getNameProduct(),
                        product.getNumberProduct(), product.getPriceProduct(), product.getPrinterID(), product.getIndex_carte()));
            }
        }
        // No separator is placed after the last record.
        return String.join(LINE_SEPARATOR, lines);
    }

    public static BufferedImage orderToImageQrCode(TicketInfo ticket) throws WriterException {
        // Requested at 300 by 300 pixels with UTF-8 text and a one-module quiet margin.
        BitMatrix matrix = new QRCodeWriter().encode(orderToText(ticket), BarcodeFormat.QR_CODE, SIZE, SIZE,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set modules are painted black and unset modules white.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }
}
