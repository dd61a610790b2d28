/*
 * Saves edits made at the caisse to a product or a top-level category. Each update first writes
 * the row's fields, its new position included, then shiftPositions moves the other rows between
 * the old and new position by one step, within the product's category or among the categories with
 * no parent. The moved row is left out of the shift by its id, so it keeps the position just
 * written.
 */
package com.telvozo.dao;

import com.telvozo.basic.BasicException;
import com.telvozo.data.loader.DataParams;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.SerializerWriteParams;
import com.telvozo.data.loader.Session;
import com.telvozo.pos.forms.BeanFactoryDataSingle;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ProductInfoExt;

/**
 *
 * The edition of the catalogue from the caisse
 */
public class DataLogicItems extends BeanFactoryDataSingle {

    protected Session s;

    @Override
    public void init(Session s) {
        this.s = s;
    }

    /**
     * Moves the rows of the same group between the old and the new position by one,
     * so that the positions stay unique.
     */
    private void shiftPositions(String table, String column, String group, final int id, final int oldPosition, final int newPosition) throws BasicException {
        // Same position: no other row needs to move.
        if (oldPosition == newPosition) {
            return;
        }
        // e.g. moving from 2 to 5 takes the other rows at 2 to 5 down by one, so the former 3, 4
        // and 5 become 2, 3 and 4 and leave 5 to the moved row; moving from 5 to 2 raises the rows
        // at 2 to 4 instead.
        final boolean down = newPosition > oldPosition;
        // Table, column and group condition are joined into the SQL text; only the id and the two
        // bounds are parameters.
        new PreparedSentence(s, "UPDATE " + table + " SET " + column + " = " + column + (down ? " - 1" : " + 1")
                + " WHERE " + group + " AND ID <> ? AND " + column + " BETWEEN ? AND ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setInt(1, id);
                // BETWEEN needs the lower bound first whichever way the row moved.
                setInt(2, Math.min(oldPosition, newPosition));
                setInt(3, Math.max(oldPosition, newPosition));
            }});
    }

    public void updateProductCaisse(final ProductInfoExt product, int oldPosition) throws BasicException {
        // NULLIF stores an empty code as NULL.
        new PreparedSentence(s, "UPDATE PRODUCTS SET NAME = ?, CODE = NULLIF(?, ''), PRICESELL = ?, TAXCAT = ?, QUANTITY = ?, ORDER_ITEM = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, product.getName());
                setString(2, product.getCode());
                setDouble(3, product.getPriceSell());
                setInt(4, product.getTaxCategoryID());
                setDouble(5, product.getQuantity());
                setInt(6, product.getOrder_item());
                setInt(7, product.getID());
            }});
        // Products are renumbered only within their own category.
        shiftPositions("PRODUCTS", "ORDER_ITEM", "CATEGORY = " + product.getCategoryid(), product.getID(), oldPosition, product.getOrder_item());
    }

    public void updateCategoryCaisse(final CategoryInfo category, int oldPosition) throws BasicException {
        new PreparedSentence(s, "UPDATE CATEGORIES SET NAME = ?, COLOR = ?, ORDERCATEGORY = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, category.getName());
                setString(2, category.getColor());
                setInt(3, category.getOrdercategory());
                setInt(4, category.getID());
            }});
        // Categories are renumbered only among those with no parent.
        shiftPositions("CATEGORIES", "ORDERCATEGORY", "PARENTID IS NULL", category.getID(), oldPosition, category.getOrdercategory());
    }
}
