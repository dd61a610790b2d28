/*
 * Static values shared by every screen. load copies the machine settings from an AppConfig at
 * start. The other fields carry the current view, table, customer and tickets from one screen to
 * the next, and screens read and overwrite them directly.
 */
package com.telvozo.pos.forms;

import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.ticket.AddressInfo;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TicketInfo;
import java.util.ArrayList;
import java.util.List;
import javafx.stage.Stage;

/**
 *
 * The values shared by the screens of the application
 */
public class AppLocal {

    public static String SQLFunction = "COALESCE";

    // read from the configuration at start
    public static String licence = "";
    public static String header;
    public static String footer;
    public static String addressResto;
    public static String lat;
    public static String lon;
    public static String logo_main;
    public static String color_borne;
    public static String modeOrder;
    public static String is_call_center;
    public static String call_center_type_caisse;

    public static boolean ISPLUSTARD = false;
    public static boolean ISRENDMONNAIE = false;

    public static List<Stage> listPopUp = new ArrayList<>();

    // left by a screen for the next one
    public static String view;
    public static String view_back;
    public static String view_current;
    public static TableInfo table;
    public static boolean chooseTable = false;
    public static boolean chooseCustomer = false;
    public static boolean changeAddress = false;
    public static boolean demandeLivraison = false;
    /**
     * -1 is the starting value of both ids until a screen sets them.
     */
    public static int Client_ID = -1;
    public static int Address_ID = -1;
    public static TicketInfo ticket;
    public static TicketInfo ticketSP;
    public static TicketInfo ticketLV;
    public static TicketInfo ticketLivraison;
    public static TicketInfo ticketBorne;
    public static AddressInfo oldAddress;
    public static CustomerInfoExt customer_to_change;

    /**
     * True only when the licence read by load equals "venteDetail"; before load, or with no
     * licence key, licence is the empty string and this is false.
     */
    public static boolean isVersionRetailSale() {
        return "venteDetail".equals(licence);
    }

    public static void load(AppConfig config) {
        // Only licence gets a default: an absent key gives the empty string, while the fields
        // below stay null when their key is missing.
        licence = config.getProperty("licence") == null ? "" : config.getProperty("licence");
        header = config.getProperty("ticket.header");
        footer = config.getProperty("ticket.footer");
        addressResto = config.getProperty("restaurant.address");
        lat = config.getProperty("restaurant.lat");
        lon = config.getProperty("restaurant.lon");
        logo_main = config.getProperty("logo.main");
        color_borne = config.getProperty("borne.color");
        modeOrder = config.getProperty("order.mode");
        is_call_center = config.getProperty("call.center");
        call_center_type_caisse = config.getProperty("type.caisse");
    }
}
