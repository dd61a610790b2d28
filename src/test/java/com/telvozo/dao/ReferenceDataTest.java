/*
 * Checks that the sales, admin and customer data objects read back rooms, tables, printers,
 * permissions, customers, addresses, drivers and company details, using rows that each test
 * inserts through SQL into the database that TestApp starts. The app and the sales data object are
 * made once and shared by every test, so the inserted IDs differ from test to test and no test
 * clears its rows.
 */
package com.telvozo.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.pos.admin.DataLogicAdmin;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.TableInfo;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rooms and tables, printers, permissions, customers and the company, as the stations read them.
 */
public class ReferenceDataTest {

    private static JRootApp app;
    private static DataLogicSales dlSales;

    /**
     * Runs once before all tests, so every test reads and writes the same database.
     */
    @BeforeAll
    public static void start() throws Exception {
        app = TestApp.start();
        dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
    }

    @Test
    public void tablesOfARoomFreeOrNot() throws Exception {
        TestApp.sql(app, "INSERT INTO SALLES (ID, NAME, ORDERSALLE) VALUES (2, 'Terrasse', 1)",
                "INSERT INTO TABLES_SALLE (ID, SALLE, NUMBER, TYPE, X, Y, AVAILABLE) VALUES (20, 2, 21, 'comptoir', 10, 20, 0), (21, 2, 22, 'cercle', 30, 40, 1)");
        // The assertion expects the inserted room at index 1 of the list, so another room already
        // comes before it.
        assertEquals("Terrasse", dlSales.getSalles().get(1).getName());
        List<TableInfo> tables = dlSales.getTablesBySalle(2);
        // Tables come back in ID order here: ID 20 has number 21 and AVAILABLE 0, so it reads as
        // not available.
        assertEquals(21, tables.get(0).getNumber());
        assertEquals("comptoir", tables.get(0).getType());
        assertFalse(tables.get(0).isAvailable());
        assertTrue(tables.get(1).isAvailable());
        // Only table 20 was inserted as unavailable, so a count of 1 also means no other
        // unavailable table exists at this point.
        assertEquals(1, dlSales.getunavailableTables().size());

        // Takes the table ID (20), not its number (21); the rereads below show the change was
        // written to the database.
        dlSales.setAvailableTable(20);
        assertTrue(dlSales.getTablesBySalle(2).get(0).isAvailable());
        assertTrue(dlSales.getunavailableTables().isEmpty());
    }

    @Test
    public void printerByTypeOrId() throws Exception {
        // Before the insert, no printer of this type exists and the lookup gives null rather than
        // throwing.
        assertNull(dlSales.getPrinterByType("ecranSuivi"));
        TestApp.sql(app, "INSERT INTO PRINTERS (ID, NAME, IP, TYPE) VALUES (5, 'Cuisine', '127.0.0.2', 'cuisine'), (6, 'Ecran', '127.0.0.1', 'ecranSuivi')");
        assertEquals("127.0.0.1", dlSales.getPrinterByType("ecranSuivi").getIp());
        assertEquals("Cuisine", dlSales.getPrinterByID(5).getName());
    }

    @Test
    public void permissionsOfTheUsers() throws Exception {
        DataLogicAdmin dlAdmin = (DataLogicAdmin) app.getBean("com.telvozo.pos.admin.DataLogicAdmin");
        // The same first argument is granted "2" but not "9", and the other value is refused "2",
        // so the check depends on both arguments.
        assertTrue(dlAdmin.hasPermission("0", "2"));
        assertFalse(dlAdmin.hasPermission("1", "2"));
        assertFalse(dlAdmin.hasPermission("0", "9"));
    }

    @Test
    public void customersAddressesDriversAndCompany() throws Exception {
        TestApp.sql(app, "INSERT INTO CUSTOMERS (ID, NAME, PHONE) VALUES (1, 'Martin', '0601020304')",
                "INSERT INTO ADDRESSES (ID, CUSTOMER, ADDRESS, ZIPCODE, CITY, LAT, LON) VALUES (1, 1, '2 rue des Lilas', '75011', 'Paris', 48.85, 2.38)",
                "INSERT INTO LIVREURS (NAME) VALUES ('Karim')");
        DataLogicCustomers dlCustomers = (DataLogicCustomers) app.getBean("com.telvozo.dao.DataLogicCustomers");
        assertEquals("0601020304", dlCustomers.getCustomersID(1).getPhone());
        // An ID with no customer row gives null.
        assertNull(dlCustomers.getCustomersID(2));
        assertEquals(2.38, dlCustomers.getAddressID(1).getLon());
        // The driver row is inserted without an ID, so the database assigns one.
        assertEquals("Karim", dlSales.getLivreurs().get(0).getName());
        // No company row is inserted here, so the country comes from the data that TestApp.start
        // puts in place.
        assertEquals("France", dlSales.getMarqueNF().getCountry());
    }
}
