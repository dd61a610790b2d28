/*
 * Drives a JavaFX table-plan screen. It turns the SALLEINFO list into a row of selectable buttons
 * and places the tables of the selected salle at their stored x/y positions; clicking an occupied
 * table loads its pending order into a detail list. The loaded order is kept in currentOrder. The
 * order actions (discount, cancel, reclame printing, reprint, edit, payment) skip when it is null,
 * and loadTable resets it to null. init must run once before load, loadSalles or any action,
 * because it resolves the DAOs and creates the button lists. Payment goes from encaisser through
 * an optional split-choice popup to encaissement's payment popup, then on confirmation to
 * encaisserOrder, which saves lines and payments and redraws the tables.
 */
package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
import com.telvozo.keen.OKeenProject;
import com.telvozo.models.HBoxLine;
import com.telvozo.pos.admin.DataLogicAdmin;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SALLEINFO;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.service.AvoirService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JFrame;

/**
 * Holds the FXML-injected nodes plus per-screen state. Event handlers change the fields on the
 * JavaFX thread, while the print runnables given to executor read currentOrder, printers and
 * enteteTicket from worker threads.
 */
public class PlanTableController {
    /**
     * Source of configuration properties, DAO beans, the logged-in user and task switching; set in
     * init.
     */
    protected AppView m_App;

    /**
     * Rebuilt from scratch by every loadSalles call, holding one button per salle.
     */
    @FXML
    FlowPane button_salles;
    /**
     * Plain Pane so each table button can be placed at absolute coordinates with
     * setLayoutX/setLayoutY.
     */
    @FXML Pane pane_table;
    /**
     * Raw ListView whose items are the HBoxLine rows built by loadPanier.
     */
    @FXML ListView list_detail;
    @FXML Label num_order_label, total_order_label;
    
    /**
     * Both grids are emptied and refilled by loadPermissionComptoir according to the user's
     * permissions.
     */
    @FXML GridPane pane_btn_orderEMP, grid_order_right;
    @FXML Button btn_discount, btn_cancel;
    
    /**
     * Holds the reclame buttons; its width is halved whenever a discount or cancel button shares
     * the row.
     */
    @FXML GridPane grid_reclame;
    @FXML Button btn_reclame_plat, btn_reclame_dessert;

    /**
     * Derived in init from screen height: for a height of 1055, (1055 - 55) * 0.8 * 0.35 = 280.
     */
    private double btn_pane_height;
    /**
     * Derived in init as 30% of screen width, e.g. 576 for a 1920-pixel screen.
     */
    private double btn_pane_width;
    
        
    /**
     * Created in init from dlOrders; used only to register the avoir ticket printed after a
     * payment.
     */
    AvoirService avoirService;
    private Scene scene;
    /**
     * Tables of the salle last passed to loadTable.
     */
    private List<TableInfo> tables;
    /**
     * -1 means no salle selected; loadSalles then picks the first salle returned, and load skips
     * loading tables while it stays -1.
     */
    private int salleID;
    private DataLogicSales dlSales;
    private DataLogicOrder dlOrders;
    private List<SALLEINFO> salles;
    /**
     * Kept in the same order as button_salles children so the selection style can be reset on all
     * of them.
     */
    private List<Button> btnSalles;
    /**
     * Only buttons of tables that are not available are added here, so highlight resets never
     * touch free tables.
     */
    private List<Button> btnTables;
    /**
     * Order shown in the detail list; null until an occupied table is clicked and reset to null by
     * every loadTable.
     */
    private TicketInfo currentOrder;
    private EnteteInfo enteteTicket;
    /**
     * Deduplicated printer list rebuilt by prepareReclame and handed to the reclame print jobs.
     */
    private List<PrinterInfo> printers;

    private OKeenProject m_keenProject = null;
    /**
     * True only when the payment.separe property is exactly "yes"; enables the split-payment
     * question for orders with more than one line.
     */
    private boolean paymentSepare;
    private DataLogicAdmin dlAdmin;
    /**
     * Permission code passed to dlAdmin.hasPermission to decide whether the discount button is
     * shown.
     */
    private final String DISCOUNT_PERMISSION = "2";
    private boolean has_discount_permission;
    /**
     * Permission code checked for showing the cancel button.
     */
    private final String CANCEL_PERMISSION = "3";
    private boolean has_cancel_permission;
    /**
     * True only when open.drawer is exactly "yes"; makes a confirmed payment open the cash drawer.
     */
    private boolean openDrawer;
    /**
     * Cached pool used so that printing and drawer opening do not block the JavaFX thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    
    public PlanTableController() {
    }


    /**
     * Must be called once before load or any action: it creates btnSalles, btnTables and printers,
     * which loadSalles and loadTable use without null checks, then builds the salle buttons.
     */
    public void init(AppView app, Scene scene) throws BasicException{
        m_App = app;

        //PROPERTIES
        btn_pane_height = ((AppVarUtils.getScreenDimension().getHeight()-55)*.8)*0.35;
        btn_pane_width = AppVarUtils.getScreenDimension().getWidth()*0.3;
        
        // A missing property or any value other than "yes" leaves the flag false.
        if(m_App.getProperties().getProperty("payment.separe") != null && "yes".equals(m_App.getProperties().getProperty("payment.separe")) ){
            paymentSepare = true;
        }else{
            paymentSepare = false;
        }

        if(m_App.getProperties().getProperty("open.drawer") != null && "yes".equals(m_App.getProperties().getProperty("open.drawer")) ){
            openDrawer = true;
        }else{
            openDrawer = false;
        }

        this.scene = scene;
        // Shared singleton instance rather than one per controller.
        m_keenProject = OKeenProject.getInstance();


        // DAOs are looked up by their class-name string, so the names here must match the
        // registered bean names.
        dlSales = (DataLogicSales) m_App.getBean("com.telvozo.dao.DataLogicSales");
        dlOrders = (DataLogicOrder) m_App.getBean("com.telvozo.dao.DataLogicOrder");
        dlAdmin = (DataLogicAdmin) m_App.getBean("com.telvozo.pos.admin.DataLogicAdmin");
        avoirService = new AvoirService(dlOrders, m_App);
        printers = new ArrayList<>();

        btnSalles = new ArrayList<>();
        btnTables = new ArrayList<>();

        // Set before loadSalles so that it selects the first salle by default.
        salleID = -1;

        loadSalles();

    }

    /**
     * Refresh entry point: rebuilds the salle buttons, re-reads the current user's discount and
     * cancel permissions, relays out the action buttons, then reloads the selected salle's tables.
     * A table-loading failure is logged and leaves the previous plan on screen.
     */
    public void load() throws BasicException{

        loadSalles();

        // Both permissions are re-read on every load, so a change of logged-in user updates the
        // buttons.
        has_discount_permission = dlAdmin.hasPermission(m_App.getAppUserView().getUser().getId(), DISCOUNT_PERMISSION);
        has_cancel_permission = dlAdmin.hasPermission(m_App.getAppUserView().getUser().getId(), CANCEL_PERMISSION);

        loadPermissionComptoir();

        try {
            // Stays -1 only when there was no salle at all, so no table load is attempted.
            if(salleID != -1)
                loadTable(salleID);
        } catch (BasicException ex) {LogToFile.log("sever", null, ex);
        }
    }

    /**
     * Lays out the reclame grid and the discount/cancel buttons for the four permission
     * combinations. With both permissions, the buttons are stacked at half height beside a
     * half-width reclame grid (288 for a 576 width). With neither, the reclame grid takes the full
     * width alone. With one, the single allowed button takes the full height beside a half-width
     * reclame grid.
     */
    private void loadPermissionComptoir(){

        // Clearing first lets load run repeatedly; JavaFX rejects adding a node to the same pane
        // twice.
        pane_btn_orderEMP.getChildren().clear();
        grid_order_right.getChildren().clear();

        if(has_discount_permission && has_cancel_permission){
            btn_discount.setPrefHeight(btn_pane_height * 0.5);
            btn_cancel.setPrefHeight(btn_pane_height * 0.5);

            grid_reclame.setPrefWidth(btn_pane_width * 0.5);
            btn_reclame_plat.setPrefWidth(btn_pane_width * 0.5);
            btn_reclame_dessert.setPrefWidth(btn_pane_width * 0.5);

            grid_order_right.add(btn_discount, 0, 0);
            grid_order_right.add(btn_cancel, 0, 1);

            pane_btn_orderEMP.add(grid_reclame, 0, 0);
            pane_btn_orderEMP.add(grid_order_right, 1, 0);

        }else if(!has_discount_permission && !has_cancel_permission){
            grid_reclame.setPrefWidth(btn_pane_width);
            btn_reclame_plat.setPrefWidth(btn_pane_width);
            btn_reclame_dessert.setPrefWidth(btn_pane_width);

            pane_btn_orderEMP.add(grid_reclame, 0, 0);
        }else{
            // In this branch exactly one flag is true, so only one of the two blocks below runs
            // and each grid is added once.
            grid_reclame.setPrefWidth(btn_pane_width * 0.5);
            btn_reclame_plat.setPrefWidth(btn_pane_width * 0.5);
            btn_reclame_dessert.setPrefWidth(btn_pane_width * 0.5);

            if(has_cancel_permission){
                btn_cancel.setPrefHeight(btn_pane_height);
                grid_order_right.add(btn_cancel, 0, 0);
                pane_btn_orderEMP.add(grid_reclame, 0, 0);
                pane_btn_orderEMP.add(grid_order_right, 1, 0);
            }

            if(has_discount_permission){
                btn_discount.setPrefHeight(btn_pane_height);
                grid_order_right.add(btn_discount, 0, 0);
                pane_btn_orderEMP.add(grid_reclame, 0, 0);
                pane_btn_orderEMP.add(grid_order_right, 1, 0);
            }

        }


    }

    /**
     * Re-reads the salles and replaces every salle button. The stored salleID is kept across
     * reloads, so the previously chosen salle stays highlighted; if that id is no longer returned,
     * no button is highlighted. Each button's handler switches the selected salle and reloads its
     * tables.
     */
    public void loadSalles() throws BasicException{
        salles = dlSales.getSalles();
        if(btnSalles.size() > 0)
            changeColorSalles();

        //LOAD MENU
        button_salles.getChildren().clear();
        btnSalles.clear();

        // Only an unset selection defaults to the first salle; an empty salle list leaves salleID
        // at -1.
        if(salles.size() > 0 && salleID == -1)
            salleID = salles.get(0).getId();

        for (SALLEINFO salle : salles) {
            Button btnSalle = new Button(salle.getName());
            // Fixed 140 x 40 size regardless of screen dimensions.
            btnSalle.setPrefWidth(140);
            btnSalle.setPrefHeight(40);
            button_salles.getChildren().add(btnSalle);
            btnSalles.add(btnSalle);
            // Exactly one of the two style classes is applied, based on whether this salle is the
            // selected one.
            if(salleID == salle.getId())
                btnSalle.getStyleClass().add("btn-salle-selected");
            else
                btnSalle.getStyleClass().add("btn-salle");

            btnSalle.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    // salleID is updated before loading, so later refreshes from load, cancelOrder
                    // and encaisserOrder reload this salle.
                    salleID = salle.getId();
                    try {
                        loadTable(salle.getId()); 
                    } catch (BasicException ex) {LogToFile.log("sever", null, ex);}
                    
                    
                    // Every salle button is returned to the plain style, and the contains checks
                    // prevent duplicate style-class entries.
                    for (Button btn : btnSalles) {
                        if(btn.getStyleClass().contains("btn-salle-selected"))
                            btn.getStyleClass().remove("btn-salle-selected");
                        if(!btn.getStyleClass().contains("btn-salle"))
                            btn.getStyleClass().add("btn-salle");
                    }
                    
                    // The clicked button is then switched to the selected style; this runs even if
                    // loadTable threw.
                    if(btnSalle.getStyleClass().contains("btn-salle"))
                        btnSalle.getStyleClass().remove("btn-salle");
                    if(!btnSalle.getStyleClass().contains("btn-salle-selected"))
                        btnSalle.getStyleClass().add("btn-salle-selected");
                    
                }
            });
        }
        
    }

    /**
     * Replaces the plan with the tables of the given salle and clears currentOrder and the detail
     * list. Only types "rectangle" and "cercle" become clickable numbered buttons, "comptoir"
     * becomes a decorative button with no action, and any other type is not drawn.
     */
    public void loadTable(int idSalle) throws BasicException{
        currentOrder = null;
        tables = dlSales.getTablesBySalle(idSalle);

        pane_table.getChildren().clear();
        btnTables.clear();

        for (TableInfo table : tables) {

            // Free tables get bg_table and open the order screen; occupied ones get bg_reserved
            // and are tracked in btnTables for highlighting.
            if("rectangle".equals(table.getType()) || "cercle".equals(table.getType())){
                Button btnTable = new Button(String.valueOf(table.getNumber()));

                if(table.isAvailable())
                    btnTable.getStyleClass().add("bg_table");
                else{
                    btnTable.getStyleClass().add("bg_reserved");
                    btnTables.add(btnTable);
                }

                // Type "rectangle" uses btn_table styling, while "cercle" uses btn_bar.
                if("rectangle".equals(table.getType()))
                    btnTable.getStyleClass().add("btn_table");
                else
                    btnTable.getStyleClass().add("btn_bar");

                pane_table.getChildren().add(btnTable);
                // Coordinates are taken from the stored table, relative to pane_table.
                btnTable.setLayoutX(table.getX());
                btnTable.setLayoutY(table.getY());

                btnTable.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        // Availability is read from the TableInfo captured when the plan was
                        // built, so the button keeps that behaviour until the next loadTable.
                        if(table.isAvailable())
                            chooseTable(table);
                        else{
                            try {
                                loadDetailTable(table,btnTable);
                            } catch (BasicException ex) {
                                LogToFile.log("sever", null, ex);
                            }
                        }
                        
                    }
                });
            }

            // Checked independently of the previous block, because the two type tests cannot both
            // match.
            if("comptoir".equals(table.getType())){
                Button btnComptoir = new Button();
                btnComptoir.getStyleClass().add("btn_comptoir");
                pane_table.getChildren().add(btnComptoir);
                btnComptoir.setLayoutX(table.getX());
                btnComptoir.setLayoutY(table.getY());
            }
            
            
        }

        // The detail list is emptied because currentOrder was just reset.
        clearPanier();
    }

    /**
     * Empties the detail list and both labels without touching currentOrder.
     */
    public void clearPanier(){
        list_detail.getItems().clear();
        num_order_label.setText("");
        total_order_label.setText("");
    }

    /**
     * Loads the pending order of an occupied table, marks its button red and shows the order
     * lines. A user whose role is "2" only gets an order on that table tied to their own user id.
     * When nothing is found, currentOrder becomes null while the highlight and the detail list are
     * left as they were.
     */
    public void loadDetailTable(TableInfo table, Button btnTable) throws BasicException{

        if("2".equals(m_App.getAppUserView().getUser().getRole()))
            currentOrder = dlSales.loadTicketByTableUser(table.getId(), m_App.getAppUserView().getUser().getId());
        else
            currentOrder = dlSales.loadTicketByTable(table.getId());

        if(currentOrder != null){
            // First resets every occupied-table button to bg_reserved so only one table is red at
            // a time.
            for (Button btn : btnTables) {
                if(btn.getStyleClass().contains("bg-red"))
                    btn.getStyleClass().remove("bg-red");
                if(!btn.getStyleClass().contains("bg_reserved"))
                    btn.getStyleClass().add("bg_reserved");
            }

            if(btnTable.getStyleClass().contains("bg_reserved"))
                btnTable.getStyleClass().remove("bg_reserved");
            if(!btnTable.getStyleClass().contains("bg-red"))
                btnTable.getStyleClass().add("bg-red");

            // The header is fetched into enteteTicket here; print later replaces it with one it
            // builds itself.
            enteteTicket = dlSales.getEnteteByTicket(currentOrder.getId());

            // Stored lines come first, then the lines returned by getTicketLineExterne are
            // appended; loadPanier shows them in that order.
            List<TicketLineInfo> lines = dlSales.loadLines(currentOrder.getId());
            List<TicketLineInfo> linesExterne = dlSales.getTicketLineExterne(currentOrder.getId());
            lines.addAll(linesExterne);

            currentOrder.setLines(lines);
            loadPanier();
        }

    }

    /**
     * Handles a free table: clears any red highlight, publishes the table through AppLocal.table
     * and switches to JCaissePanel to start a new order there.
     */
    public void chooseTable(TableInfo table){

        for (Button btn : btnTables) {
            if(btn.getStyleClass().contains("bg-red"))
                btn.getStyleClass().remove("bg-red");
            if(!btn.getStyleClass().contains("bg_reserved"))
                btn.getStyleClass().add("bg_reserved");
        }

        AppLocal.table = table;
        m_App.getAppUserView().showTask("com.telvozo.pos.config.JCaissePanel");
        // view_back must be copied from view_current before view_current is overwritten, or the
        // previous view would be lost.
        AppLocal.view_back=AppLocal.view_current;
        AppLocal.view_current="com.telvozo.pos.config.JCaissePanel";
    }
    
    /**
     * Puts every salle button back in the unselected style, using the same add/remove guards as
     * the salle click handler.
     */
    private void changeColorSalles(){
        for (Button btn : btnSalles) {
            if(btn.getStyleClass().contains("btn-salle-selected"))
                btn.getStyleClass().remove("btn-salle-selected");
            if(!btn.getStyleClass().contains("btn-salle"))
                btn.getStyleClass().add("btn-salle");
        }
    }


    /**
     * Rebuilds printers with the distinct printers needed by the current order's lines, skipping
     * lines where isNext is true. For a menu line, it adds each sub-product's printer and the menu
     * product's own printer. For example, lines on printer 3 and 3 plus a menu with items on 3 and
     * 5 give [3, 5]. currentOrder must not be null.
     */
    public void prepareReclame(){
        // The list is shared with the print jobs, so it is rebuilt from empty on each call.
        printers.clear();
        for(TicketLineInfo line : currentOrder.getLines()){

            if(!line.isNext()){

                if(line.isMenu()){

                    try {
                        for(ProductTicket product: line.getListProducts()){
                            ProductInfoExt pro = dlSales.getProductInfoById(product.getId());
                            // A printer id of -1 means the product has no printer and is skipped.
                            if(pro.getPrinterID() != -1){
                                PrinterInfo printerTmp = dlSales.getPrinterByID(pro.getPrinterID());
                                // Linear scan by printer id; found stays -1 only when no listed
                                // printer has the same id.
                                int found = -1;
                                for(PrinterInfo printer : printers){
                                    if(printer.getId() == printerTmp.getId())
                                        found = 1;
                                }
                                if(found == -1)
                                    printers.add(printerTmp);
                            }
                        }

                        // For menu lines only, the line's printer id is also overwritten with that
                        // of the menu product.
                        ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                        if(productTmp.getPrinterID() != -1){
                            line.setPrinterID(productTmp.getPrinterID());

                            PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                            int found = -1;
                            for(PrinterInfo printer : printers){
                                if(printer.getId() == printerTmp.getId())
                                    found = 1;
                            }
                            if(found == -1)
                                printers.add(printerTmp);
                        }

                    } catch (BasicException ex) {
                        LogToFile.log("sever", null, ex);
                    }

                }else{
                    try {
                        ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                        if(productTmp.getPrinterID() != -1){
                            PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                            int found = -1;
                            for(PrinterInfo printer : printers){
                                if(printer.getId() == printerTmp.getId())
                                    found = 1;
                            }
                            if(found == -1)
                                printers.add(printerTmp);
                        }
                    } catch (BasicException ex) {LogToFile.log("sever", null, ex);}

                }
            }

        }
    }

    /**
     * Opens the discount popup for the current order unless any of its lines already has paid
     * units. show() returns at once, so the new discount is applied in the onHidden handler, which
     * stores it through updateDiscountOrder and redraws the detail list.
     */
    public void discount(){

        if(currentOrder != null){

            boolean paid = false;

            for (TicketLineInfo line: currentOrder.getLines()) {
                // A single line with non-zero paid units blocks discounting of the whole order.
                if(line.getUnits_paid() != 0){
                    paid = true;
                    break;
                }
            }

            if(!paid){
                try {
                    String fxmlFile = "/fxml/popUp_discount.fxml";
                    FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                    Parent rootNode = loader.load();
                    DiscountController controller = loader.getController();

                    // The popup is 500 x 400 and application-modal, so other windows cannot be
                    // used while it is open.
                    Scene scenePop = new Scene(rootNode, 500, 400);
                    scenePop.getStylesheets().add("/styles/styles.css");

                    Stage modalStage = new Stage();
                    modalStage.setScene(scenePop);
                    modalStage.initOwner(scene.getWindow());
                    modalStage.initModality(Modality.APPLICATION_MODAL);
                    modalStage.initStyle(StageStyle.UTILITY);
                    modalStage.setAlwaysOnTop(true);
                    // The popup receives the real total and the existing discount type and value
                    // as its starting point.
                    controller.init(modalStage, scene, currentOrder.getRealTotal(), currentOrder.getTypeDiscount(), currentOrder.getDiscount());

                    modalStage.show();
                    // Each open popup is registered in AppLocal.listPopUp and removed again when
                    // it is hidden.
                    AppLocal.listPopUp.add(modalStage);

                    modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event) {
                            AppLocal.listPopUp.remove(modalStage);
                            // result[0] is read as the discount value (a Double) and result[1] as
                            // its type string.
                            Object[] result = controller.getResult();
                            currentOrder.setDiscount((double)result[0]);
                            currentOrder.setTypeDiscount((String)result[1]);

                            try {
                                dlSales.updateDiscountOrder(currentOrder);
                            } catch (BasicException ex) {LogToFile.log("sever", null, ex);}

                            loadPanier();

                        }
                    });

                } catch (IOException ex) {LogToFile.log("sever", null, ex); }
            }
        }
    }

    public void loadPanier(){
        //AFFICHAGE
        if(currentOrder != null){

            // The header shows the order number, and the total label uses the order's own
            // formatted total.
            num_order_label.setText("Commande N°"+String.valueOf(currentOrder.getNumero_order()) );
            total_order_label.setText(currentOrder.printTotal());
            list_detail.getItems().clear();

            List<HBoxLine> list = new ArrayList<HBoxLine>();

            for(TicketLineInfo line: currentOrder.getLines()){

                // Lines flagged isNext are not shown at all, together with their supplements and
                // products.
                if(!line.isNext()){
                    HBoxLine componentLine;

                    componentLine = new HBoxLine(line);
                    list.add(componentLine);

                    for(OptionItemOrder supplement : line.getListSupplements()){
                    // Supplements with product id -1 belong to the line itself, while others
                    // belong to one menu product and are shown under it below.
                    if(supplement.getIdProduct() == -1){
                        // With deactive.quantity set to "yes", one row per option unit is shown at
                        // the per-unit price: a supplement priced 2.00 with 2 options gives two
                        // rows of 1.00.
                        if(m_App.getProperties().getProperty("deactive.quantity") != null && "yes".equals(m_App.getProperties().getProperty("deactive.quantity"))){
                            for(int i = 0 ; i < supplement.getNumberOption() ; i++){
                                HBoxLine componentLineOption = new HBoxLine("+" + supplement.getNameSupplement(), printPrice(supplement.getPrice() / supplement.getNumberOption()) );
                                list.add(componentLineOption);
                            }
                        }else{

                            if(supplement.getNumberOption() > 1){


                                // Without that flag, 2 options on a line multiplied by 3 show "+6"
                                // with price 2.00 * 3 = 6.00; the option count scales the label
                                // here but not the price.
                                HBoxLine componentLineOption = new HBoxLine("+"+printQuantity(line.getMultiply() * supplement.getNumberOption()) + " " + supplement.getNameSupplement(), printPrice(supplement.getPrice() * line.getMultiply()));
                                list.add(componentLineOption);
                            }else{
                                if(line.getMultiply() > 1){
                                    // A single option on a line multiplied by 3 shows "+3" and
                                    // three times the supplement price.
                                    HBoxLine componentLineOption = new HBoxLine("+"+printQuantity(line.getMultiply()) + " " + supplement.getNameSupplement(), printPrice(supplement.getPrice() * line.getMultiply()));
                                    list.add(componentLineOption);
                                }else{
                                    HBoxLine componentLineOption = new HBoxLine("+" + supplement.getNameSupplement(), printPrice(supplement.getPrice()));
                                    list.add(componentLineOption);
                                }
                            }
                        }

                    }
                    }


                    // Line-level removed ingredients (product id -1) are shown as " sans " rows.
                    for(ItemOrderInfo ingredient : line.getListIngredients()){
                        if(ingredient.getIdProduct() == -1){
                            HBoxLine componentLineIngredient = new HBoxLine(" sans " + ingredient.getNameSupplement());
                            list.add(componentLineIngredient);
                        }
                    }

                    // Each product of a menu gets its own row, prefixed with the line's multiplier
                    // when it is above 1.
                    for(ProductTicket item: line.getListProducts()){
                        HBoxLine componentLineItem;

                        if(line.getMultiply() > 1){
                            componentLineItem = new HBoxLine(" " + printQuantity(line.getMultiply()) + " "+ item.getNameProduct(), item.printPrice() );
                            list.add(componentLineItem);
                        }else{
                            componentLineItem = new HBoxLine(" " + item.getNameProduct(), item.printPrice() );
                            list.add(componentLineItem);
                        }

                        for(OptionItemOrder supplement : line.getListSupplements()){
                            // A supplement belongs to this product only when product id, carte id
                            // and carte index all match, so the same product used twice in one
                            // menu keeps its own options.
                            if(supplement.getIdProduct() == item.getIdProduct() && supplement.getIdCarte() == item.getIdCarte() && supplement.getIndex_carte() == item.getIndex_carte()){

                                if(m_App.getProperties().getProperty("deactive.quantity") != null && "yes".equals(m_App.getProperties().getProperty("deactive.quantity"))){
                                    for(int i = 0 ; i < supplement.getNumberOption() ; i++){
                                        HBoxLine componentLineOption = new HBoxLine("+" + supplement.getNameSupplement(), supplement.printPrice());
                                        list.add(componentLineOption);
                                    }
                                }else{
                                    if(supplement.getNumberOption() > 1){

                                        // Unlike the line-level case, the price here also scales
                                        // with the option count: 2.00 with 2 options on a line
                                        // multiplied by 3 shows "+6" and 12.00.
                                        HBoxLine componentLineOption = new HBoxLine("+" + printQuantity(line.getMultiply() * supplement.getNumberOption()) + " " + supplement.getNameSupplement(), printPrice(supplement.getPrice() * line.getMultiply() * supplement.getNumberOption()));
                                        list.add(componentLineOption);
                                    }else{
                                        if(line.getMultiply() > 1){
                                            HBoxLine componentLineOption = new HBoxLine("+" + printQuantity(line.getMultiply()) + " " + supplement.getNameSupplement(), printPrice(supplement.getPrice() * line.getMultiply()));
                                            list.add(componentLineOption);
                                        }else{
                                            HBoxLine componentLineOption = new HBoxLine("+" + supplement.getNameSupplement(), printPrice(supplement.getPrice()));
                                            list.add(componentLineOption);
                                        }
                                    }
                                }

                            }
                        }

                        for(ItemOrderInfo ingredient : line.getListIngredients()){
                            // Removed ingredients are matched to the product with the same
                            // three-field test as supplements.
                            if(ingredient.getIdProduct() == item.getIdProduct() && ingredient.getIdCarte() == item.getIdCarte() && ingredient.getIndex_carte() == item.getIndex_carte()){
                                HBoxLine componentLineIngredient = new HBoxLine(" sans " + ingredient.getNameSupplement());
                                list.add(componentLineIngredient);
                            }
                        }
                    }

                    // Line discount label: an explicit label wins, otherwise 100 shows "Offert"
                    // and any other value "promotion N%". The cast truncates, so 12.5 displays as
                    // 12.
                    if(line.getValueDiscount() > 0){
                        String name ="";
                    if(line.getLabelDiscount() != null)
                        name = line.getLabelDiscount();
                    else{
                        if(line.getValueDiscount() == 100)
                            name = "Offert";
                        else
                            name = "promotion " + (int)line.getValueDiscount() + "%";
                    }
                        HBoxLine componentLineDiscount = new HBoxLine(" " + name, "-"+ Formats.CURRENCY.formatValue(line.getDiscount()) );
                        list.add(componentLineDiscount);
                    }
                }

            }

            // The global discount row includes the percentage only when the type is "pourcentage";
            // the amount comes from printDiscount.
            if(currentOrder.getDiscount() > 0){
                String text = "pourcentage".equals(currentOrder.getTypeDiscount()) ? "Promotion globale " + (int)currentOrder.getDiscount() + "%" : "Promotion globale" ;
                HBoxLine componentLineDiscount = new HBoxLine(text,"-"+currentOrder.printDiscount());
                list.add(componentLineDiscount);
            }

            // The whole list is swapped in at once rather than adding rows to the live items.
            ObservableList observableList = FXCollections.observableArrayList();
            observableList.setAll(list);
            list_detail.setItems(observableList);

        }
    }

    /**
     * Recomputes printers on the JavaFX thread, then prints the dish reclame for the current order
     * on a worker thread.
     */
    public void reclamePlat(){
        if(currentOrder != null){
            prepareReclame();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PrinterHelper printer = new PrinterHelper();
                    // Decreaser.getInstance receives the order id, the label and the order number
                    // before printing.
                    Decreaser.getInstance(dlSales, currentOrder.getId(), "Reclamation de plat", currentOrder.getNumero_order());
                    printer.printPlat(currentOrder, printers);
                }
            });
        }
    }

    /**
     * Same flow as reclamePlat, but with the dessert label and printDessert.
     */
    public void reclameDessert(){
        if(currentOrder != null){
            prepareReclame();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PrinterHelper printer = new PrinterHelper();
                    Decreaser.getInstance(dlSales, currentOrder.getId(), "Reclamation de dessert", currentOrder.getNumero_order());
                    printer.printDessert(currentOrder, printers);
                }
            });
        }
    }

    /**
     * Opens the cancel popup for an order with no paid units, or shows an error notification when
     * some units are paid. On confirmation in onHidden, the order is cancelled with the reason and
     * the current user's id, the tables are reloaded and a success notification is shown. Database
     * failures are only logged.
     */
    public void cancelOrder(){
        if(currentOrder != null){

            boolean paid = false;

            for (TicketLineInfo line: currentOrder.getLines()) {
                if(line.getUnits_paid() != 0){
                    paid = true;
                    break;
                }
            }

            if(!paid){
                try {
                    String fxmlFile = "/fxml/popUp_cancel.fxml";
                    FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                    Parent rootNode = loader.load();
                    cancelOrderController controller = loader.getController();

                    Scene scenePop = new Scene(rootNode, 400, 200);
                    scenePop.getStylesheets().add("/styles/styles.css");

                    Stage modalStage = new Stage();
                    modalStage.setScene(scenePop);
                    modalStage.initOwner(scene.getWindow());
                    modalStage.initModality(Modality.APPLICATION_MODAL);
                    modalStage.initStyle(StageStyle.UTILITY);
                    modalStage.setAlwaysOnTop(true);
                    controller.init(modalStage, scene);


                    modalStage.show();
                    AppLocal.listPopUp.add(modalStage);

                    modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event) {

                            AppLocal.listPopUp.remove(modalStage);
                            Object[] result = controller.getResult();

                            // result[1] is the confirmation flag and result[0] the cancellation
                            // reason string.
                            if((boolean)result[1]){
                                try {
                                    dlSales.cancelOrderPending(currentOrder, (String)result[0], m_App.getAppUserView().getUser().getId());

                                    // Reloading the tables also sets currentOrder to null and
                                    // empties the detail list after the cancellation.
                                    if(salleID != -1)
                                        loadTable(salleID);


                                    NotifyWindow not = new NotifyWindow(new JFrame(), NotifyType.SUCCESS_NOTIFICATION, "Commande annulé.", 1500, NPosition.BOTTOM_RIGHT);

                                } catch (BasicException ex) {LogToFile.log("sever", null, ex); } catch (SQLException ex) {LogToFile.log("sever", null, ex);}
                            }

                        }
                    });

                } catch (IOException ex) {LogToFile.log("sever", null, ex); }
            }else{
                NotifyWindow not = new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "Vous ne pouvez pas annuler une commande partiellement encaissé.", 1500, NPosition.BOTTOM_RIGHT);
            }

        }
    }
    
    /**
     * Hands the current order to JCaissePanel through AppLocal.ticket for editing, and records the
     * plan-table view name in AppLocal.view.
     */
    public void updateOrder(){
        if(currentOrder != null){
            AppLocal.ticket = currentOrder;
            m_App.getAppUserView().showTask("com.telvozo.pos.config.JCaissePanel");
            AppLocal.view_back=AppLocal.view_current;
            AppLocal.view_current="com.telvozo.pos.config.JCaissePanel";
            AppLocal.view = "com.telvozo.pos.sales.JPanelPlanTable";
        }
    }

    /**
     * Whole values are formatted as integers (2.0 uses INT) and others as decimals (1.5 uses
     * DOUBLE).
     */
    public String printQuantity(double multiply){
        if(multiply == Math.round(multiply))
            return Formats.INT.formatValue(multiply);
        else
            return Formats.DOUBLE.formatValue(multiply);
    }

    /**
     * A zero price yields an empty string, so free supplements show no price; negative prices are
     * still formatted.
     */
    public String printPrice(double price){
        if(price != 0)
            return Formats.CURRENCY.formatValue(price);
        else
            return "";
    }
    
    /**
     * Starts payment for the current order when it has lines. A positive total goes through
     * encaissement, after asking whether to split when paymentSepare is on and the order has more
     * than one line. A zero or negative total, such as a fully discounted order, is settled at
     * once with no payments.
     */
    public void encaisser(){
        if(currentOrder != null && currentOrder.getLinesCount() > 0){ 
            try {
                if(currentOrder.getTotal() > 0){

                    if(paymentSepare && currentOrder.getLineSize() > 1){

                            String fxmlFile = "/fxml/popUp_paymentSepare.fxml";
                            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                            Parent rootNode = loader.load();
                            separeController controller = loader.getController();

                            Scene scenePop = new Scene(rootNode, 400, 200);
                            scenePop.getStylesheets().add("/styles/styles.css");

                            Stage modalStage = new Stage();
                            modalStage.setResizable(false);
                            modalStage.setScene(scenePop);
                            modalStage.initOwner(scene.getWindow());
                            modalStage.initModality(Modality.APPLICATION_MODAL);
                            modalStage.initStyle(StageStyle.UTILITY);

                            controller.init(modalStage);

                            modalStage.show();
                            AppLocal.listPopUp.add(modalStage);

                            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                                @Override
                                public void handle(WindowEvent event) {

                                    AppLocal.listPopUp.remove(modalStage);
                                    Object[] result = controller.getResult();


                                    // result[1] tells whether the split popup was confirmed and
                                    // result[0] whether a split payment was chosen; a dismissed
                                    // popup does nothing.
                                    if((boolean)result[1]){
                                        try {
                                            boolean separe = (boolean)result[0];
                                            if(separe)
                                                encaissement(true);
                                            else
                                                encaissement(false);
                                        } catch (IOException ex) {LogToFile.log("sever", null, ex);} catch (BasicException ex) {LogToFile.log("sever", null, ex);} catch (URISyntaxException ex) {LogToFile.log("sever", null, ex);}
                                    }

                                }
                            });

                    }else{
                        encaissement(false);
                    }
    
                }else{
                    // An empty payment list with null avoirs still marks all lines paid and the
                    // ticket paid through encaisserOrder.
                    List<PaymentInfo> paymentsInfo = new ArrayList<>();
                    encaisserOrder(currentOrder.getLines(), paymentsInfo, null);
                }
            } catch (IOException ex) {LogToFile.log("sever", null, ex);
                // Only a failure to load a popup layout produces a user-visible error; the other
                // exceptions are just logged.
                NotifyWindow not = new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "Impossible d'ouvrir le paiement.", 1500, NPosition.BOTTOM_RIGHT);
            } catch (BasicException ex) {LogToFile.log("sever", null, ex);} catch (URISyntaxException ex) {LogToFile.log("sever", null, ex);}
            
        }
        
        
    }

    /**
     * Replaces the in-memory lines with stored lines plus external lines and redraws the list;
     * currentOrder must not be null.
     */
    public void reloadTicket() throws BasicException{
        List<TicketLineInfo> lines = dlSales.loadLines(currentOrder.getId());
        List<TicketLineInfo> linesExterne = dlSales.getTicketLineExterne(currentOrder.getId());
        lines.addAll(linesExterne);

        currentOrder.setLines(lines);
        loadPanier();
    }
    
    /**
     * Finalises a payment. It marks the given lines paid, saves the normalised payments, marks the
     * pending ticket paid at the inventory location, prints avoir tickets when enabled, and
     * finally reloads the tables, which clears currentOrder. ticketsAvoirs may be null. On a
     * BasicException the remaining steps, including the reload, are skipped and an error
     * notification is shown.
     */
    public void encaisserOrder(List<TicketLineInfo> lines,List<PaymentInfo> payments,  Map<Integer, TicketAvoir> ticketsAvoirs){
        try {

            dlSales.paidLines(lines);

            // getPaymentToSave may remove the cash entries from the payments list passed in.
            List<PaymentInfo> paymentsTosave = getPaymentToSave(payments, ticketsAvoirs);

            dlSales.addPaymentTicket(currentOrder, paymentsTosave);

            dlSales.paidTicketAttente(currentOrder, m_App.getInventoryLocation());

            // Avoir printing is on when print.avoir is missing or exactly "yes".
            if(m_App.getProperties().getProperty("print.avoir") == null || "yes".equals(m_App.getProperties().getProperty("print.avoir")) ){
                    for (PaymentInfo paymentInfo : paymentsTosave){
                        // Diagnostic output written to standard output for each saved payment.
                        System.out.println("paymentInfo.getName().equals(\"Avoir\")"+paymentInfo.getName().equals("Avoir"));
                        System.out.println("paymentInfo.getTotal()"+paymentInfo.getTotal());
                            // A negative "Avoir" entry is the overpayment that getPaymentToSave
                            // could not cover from cash.
                            if(paymentInfo.getName().equals("Avoir") && paymentInfo.getTotal()<0){
                                // Print Ticket avoir
                                MarqueNFC marqueNF = dlSales.getMarqueNF();
                                // The ticket header is built from the company details returned by
                                // getMarqueNF and the order's date, line count and id.
                                EnteteInfo entetTicket = new EnteteInfo("","0","4.1.20",0,marqueNF.getCompany(),marqueNF.getAdresse1(),marqueNF.getZipCode(),marqueNF.getCity(),marqueNF.getCountry(),marqueNF.getSiret(), marqueNF.getCodeNAF(), marqueNF.getIntraTVA(),currentOrder.getDate(),"Commande",currentOrder.getLinesCount(),currentOrder.getId(), AppLocal.header, AppLocal.footer, "pending", "");
                                TicketInfo order = currentOrder; // loadTable below clears currentOrder before the print runs

                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        PrinterHelper printer = new PrinterHelper();
                                        Decreaser.getInstance(dlSales, order.getId(), "Ticket Avoir", order.getNumero_order());
                                        // The amount is negated for printing (-3.50 prints 3.50),
                                        // and the avoir ticket is registered through avoirService
                                        // with its expiry date on the worker thread.
                                        printer.printAvoir(-1*paymentInfo.getTotal(), entetTicket,avoirService.addTicketAvoir(paymentInfo.getTotal(), avoirService.getDateExpire()));
                                    }
                                });


                            }
                    }
            }

            // Redrawing the plan shows the now-paid table with its new status.
            if(salleID != -1)
                loadTable(salleID);


        } catch (BasicException e) {
            LogToFile.log("sever", null, e);
            NotifyWindow not = new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "Erreur lors de l'encaissement.", 1500, NPosition.BOTTOM_RIGHT);
        }
    }
    
    /**
     * Rebuilds enteteTicket from the company details, then prints a recap of the current order on
     * a worker thread. A failure to read the company details is logged and nothing is printed.
     */
    public void print(){
        try {
            if(currentOrder != null){

                MarqueNFC marqueNF = dlSales.getMarqueNF();
                enteteTicket = new EnteteInfo("","0","4.1.20",0,marqueNF.getCompany(),marqueNF.getAdresse1(),marqueNF.getZipCode(),marqueNF.getCity(),marqueNF.getCountry(),marqueNF.getSiret(), marqueNF.getCodeNAF(), marqueNF.getIntraTVA(),currentOrder.getDate(),"Commande",currentOrder.getLinesCount(),currentOrder.getId(), AppLocal.header, AppLocal.footer, "pending", "");

                // The runnable reads currentOrder and enteteTicket from the fields when it runs.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PrinterHelper printer = new PrinterHelper();
                        Decreaser.getInstance(dlSales, currentOrder.getId(), "TICKET", currentOrder.getNumero_order());
                        printer.printRappelTickets(currentOrder.getNumero_order(), currentOrder, enteteTicket, 0);
                    }
                });


            }
        } catch (BasicException ex) {LogToFile.log("sever", null, ex);}
    }
    
    /**
     * Opens the payment popup sized for a split or a single payment. Before the popup is
     * initialised, each line gets its product's unit. On confirmation it passes the chosen
     * payments, lines and avoirs to encaisserOrder and may open the drawer; otherwise it reloads
     * the order from storage.
     */
    public void encaissement(boolean separe) throws IOException, BasicException, URISyntaxException {
        

 
        String fxmlFile = "/fxml/popUp_payment.fxml";
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
        Parent rootNode = loader.load();
        popUpPaymentController controller = loader.getController();

        // A split payment uses 90% of the screen width and a single one 60%: 1728 or 1152 pixels
        // on a 1920-wide screen.
        double widthPayment = separe ? AppVarUtils.getScreenDimension().getWidth()*.9 : AppVarUtils.getScreenDimension().getWidth()*.6;
        Scene scenePop = new Scene(rootNode, widthPayment, 500);
        scenePop.getStylesheets().add("/styles/styles.css");

        Stage modalStage = new Stage();
        modalStage.setScene(scenePop);
        modalStage.initOwner(scene.getWindow());
        modalStage.initModality(Modality.APPLICATION_MODAL);
        modalStage.initStyle(StageStyle.UTILITY);
        modalStage.setAlwaysOnTop(true);

        // One product lookup per line, done on the JavaFX thread before the popup is shown.
        for(TicketLineInfo line :currentOrder.getLines()){
            ProductInfoExt product = dlSales.getProductInfoById(line.getProductID());
            if(product != null)
                line.setUnitProduct(product.getUnit());
            else{
                // Lines whose product cannot be found fall back to the "piece" unit.
                line.setUnitProduct("piece");
            }
        }



        // The popup receives the live currentOrder object together with both DAOs.
        controller.init(m_App, separe, currentOrder.getTotal(), modalStage, null, dlSales, scene, false, currentOrder, false, false, dlOrders);

        modalStage.show();
        AppLocal.listPopUp.add(modalStage);

        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                AppLocal.listPopUp.remove(modalStage);

                Object[] result = controller.getResult();


                // result[1] marks a completed payment; result[0] holds the payments, result[3] the
                // paid lines and result[5] the avoirs used.
                if((boolean)result[1]){
                    //PAYMENT DONE
                    List<PaymentInfo> m_aPaymentInfo = (List<PaymentInfo>)result[0];
                    List<TicketLineInfo> lines = (List<TicketLineInfo>)result[3];
                    Map<Integer, TicketAvoir> ticketsAvoirs = (Map<Integer, TicketAvoir>)result[5];

                    encaisserOrder(lines, m_aPaymentInfo, ticketsAvoirs);

                    // The drawer opens on a worker thread after encaisserOrder returns.
                    if(openDrawer){
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                PrinterHelper printer = new PrinterHelper();
                                printer.openCashDrawer();
                            }
                        });
                    }

                }else{
                    //REMOVE PAY IF CANCEL
                    try {
                        // Without a completed payment, the stored lines are reloaded in place of
                        // the in-memory ones.
                        reloadTicket();
                    } catch (BasicException ex) {LogToFile.log("sever", null, ex);}
                }
            }
        });
    }
    
    /**
     * Normalises the popup's payments into the list to store. All "Espece" entries are merged into
     * one cash entry added last, and only when its total is positive. A "Ticket Resto" or avoir
     * payment whose paid amount exceeds its total keeps the full paid amount; the excess is taken
     * off the cash total if cash paid covers it, otherwise it becomes a negative "Avoir" entry.
     * Each avoir used is then marked used and updated, with failures logged per entry.
     */
    public  List<PaymentInfo> getPaymentToSave(List<PaymentInfo> m_aPaymentInfo, Map<Integer, TicketAvoir> ticketAvoirs) {
        
        List<PaymentInfo> paymentsToSave = new ArrayList<>();
        List<PaymentInfo> paymentsToRemove = new ArrayList<>();
        // Accumulator for every cash entry; the "Espece" name match is case-sensitive.
        PaymentInfo paymentCash = new PaymentInfo();
        paymentCash.setNamePayment("Espece");
        
        
        // The merged cash total and paid are sums of the original entries, e.g. 5 + 3 gives 8.
        for (PaymentInfo paymentInfo : m_aPaymentInfo){
            if(paymentInfo.getName().equals("Espece")){
                paymentCash.setTotal(paymentCash.getTotal() + paymentInfo.getTotal());
                paymentCash.setPaid(paymentCash.getPaid() + paymentInfo.getPaid());
                paymentsToRemove.add(paymentInfo);
            }
        }
        
        
        // The cash entries are removed from the caller's list itself, not from a copy.
        m_aPaymentInfo.removeAll(paymentsToRemove);
        for(PaymentInfo paymentInfo : m_aPaymentInfo){
            
            // The avoir name test ignores case, while "Ticket Resto" must match exactly.
            if((paymentInfo.getName().equals("Ticket Resto") ||  paymentInfo.getName().equalsIgnoreCase("avoir")) && paymentInfo.getPaid() > paymentInfo.getTotal()){
                
                double totalPayment = paymentInfo.getTotal();
                // Example: a "Ticket Resto" with total 10 and paid 12 gives an excess of 2 and is
                // stored with total 12.
                double paidAvoir = paymentInfo.getPaid()-totalPayment;
                paymentInfo.setTotal(paymentInfo.getPaid());
                
                // With cash paid 5 > 2, the cash total drops from 5 to 3. With no cash, an "Avoir"
                // entry of -2 is stored before the voucher. Cash paid is never reduced, so each
                // overpaid voucher is compared with the same amount.
                if (paymentCash.getPaid() > paidAvoir) {
                    paymentCash.setTotal(paymentCash.getTotal() - paidAvoir);
                } else {
                    paymentsToSave.add(new PaymentInfo("Avoir", -paidAvoir, -paidAvoir));
                }
                paymentsToSave.add(paymentInfo);
            }else{
                paymentsToSave.add(paymentInfo);
            }
        }
        
        // A cash total brought to zero or below by the excess deductions, or no cash at all, adds
        // no cash entry.
        if(paymentCash.getTotal() > 0)   
            paymentsToSave.add(paymentCash);
        
        
        // Null means no avoirs were used; each one is flagged used and saved on its own.
        if(ticketAvoirs != null){
            for (Map.Entry<Integer,TicketAvoir> entry : ticketAvoirs.entrySet()) {

                Integer key = entry.getKey();
                TicketAvoir value = entry.getValue();

                value.setUsed(true);
                try {
                    dlOrders.updateTicketAvoir(value);
                } catch (BasicException ex) {LogToFile.log("sever", null, ex);}
            }
        }

        
        return paymentsToSave;
    }

}
