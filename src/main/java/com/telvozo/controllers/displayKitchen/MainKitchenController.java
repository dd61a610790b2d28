/*
 * Runs the kitchen display: it lists pending kitchen orders in a table and accepts new or updated
 * orders from other processes over Java RMI. init starts a clock, builds the table, loads orders
 * and then publishes this object in a registry. Each reload goes loadOrders → buildLines, which
 * flattens tickets into `lines`, then fillInTale, which builds one view row per line in `items` at
 * the same index. A selected row's index in `items` therefore picks its LineKitchen. Remote calls
 * hop to the FX thread with Platform.runLater, write through DataLogicDK and reload.
 */
package com.telvozo.controllers.displayKitchen;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicDK;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.ItemLine;
import com.telvozo.pos.ticket.LineKitchen;
import com.telvozo.pos.ticket.OrderKitchenView;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketKitchen;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.LogToFile;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

public class MainKitchenController extends UnicastRemoteObject implements AddOrderInterface{

    private JRootApp app;
    /**
     * Flattened display lines: each order line followed by its item sub-lines, index-aligned with
     * `items`.
     */
    private List<LineKitchen> lines;
    private List<TicketKitchen> ordersKitchen;
    private List<OrderKitchenView> items;
    private ObservableList<OrderKitchenView> dataLines;
    private DataLogicDK dlDK;
    /**
     * The line under the selection; set by selection or Enter and reset to null on every refill.
     */
    private LineKitchen currentLine;
    /**
     * Order numbers that already have a header row in the current fill; buildLines empties it
     * before fillInTale refills it.
     */
    private List<Integer> numeros_order;
    private TableView orders;
    private TableColumn num_order;
    private TableColumn time_order;
    private TableColumn type_order;
    private TableColumn bipper_order;
    private TableColumn items_order;
    private TableColumn options_order;
    private TableColumn source_order;
    private Timer m_timer;
    @FXML
    Button btn_exit;
    @FXML
    GridPane main_pane,right_pane;
    @FXML
    Label label_time;
    

    /**
     * The UnicastRemoteObject constructor exports this object for remote calls, hence the
     * RemoteException.
     */
    public MainKitchenController() throws RemoteException
    {

    }

    /**
     * Must run on the FX thread with the FXML fields injected. The RMI server starts last, so
     * remote calls only arrive once the DAO and lists exist.
     */
    public void init(JRootApp app, Scene scene) {
        this.app = app;
        lines = new ArrayList();
        items = new ArrayList();
        numeros_order = new ArrayList();
        ordersKitchen = new ArrayList();
        dlDK = (DataLogicDK) this.app.getBean("com.telvozo.dao.DataLogicDK");
        m_timer = new Timer();
        // Fires immediately and then every 1000 ms on the timer thread; the label update is posted
        // to the FX thread because controls may only change there.
        m_timer.scheduleAtFixedRate(new TimerTask() {
                 public void run() {
                     Platform.runLater(new Runnable() {
				public void run() {
					SimpleDateFormat dateFormattertime = new SimpleDateFormat("HH:mm");
                                        Date now = new Date();
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(now);
                                        cal.add(Calendar.DATE, -1);
					label_time.setText(dateFormattertime.format(now));
                                       
				}
			});
                 };
        },0,1000);
        createTableView();
        loadOrders();
        startRmiServer();
    }

    /**
     * Builds a brand-new table on each call and replaces main_pane's children with it in column 0
     * and right_pane in column 1. Each PropertyValueFactory reads the same-named property of
     * OrderKitchenView.
     */
    private void createTableView() {
        orders = new TableView();
        // Columns
        num_order = new TableColumn("N°");
        time_order = new TableColumn("Temps ecoulé");
        type_order = new TableColumn("Type");
        bipper_order = new TableColumn("Bipper");
        items_order = new TableColumn("Designation");
        options_order = new TableColumn("Supplement");
        source_order = new TableColumn("Source");
        
        orders.getColumns().addAll(num_order,time_order,type_order,bipper_order,items_order,options_order,source_order);
        
        // Property
        num_order.setCellValueFactory(new PropertyValueFactory<OrderKitchenView,String>("num_order"));
        time_order.setCellValueFactory(new PropertyValueFactory<OrderKitchenView,String>("remaining_time"));
        type_order.setCellValueFactory(new PropertyValueFactory<OrderKitchenView,String>("type_order"));
        bipper_order.setCellValueFactory(new PropertyValueFactory<OrderKitchenView,String>("bipper"));
        items_order.setCellValueFactory(new PropertyValueFactory<OrderKitchenView,String>("item"));
        options_order.setCellValueFactory(new PropertyValueFactory<OrderKitchenView,String>("supplements"));
        source_order.setCellValueFactory(new PropertyValueFactory<OrderKitchenView,String>("caisse"));
        // customize row
       
        
          orders.setRowFactory((Callback<TableView<OrderKitchenView>, TableRow<OrderKitchenView>>) (TableView<OrderKitchenView> param) -> {
            final TableRow<OrderKitchenView> row = new TableRow<OrderKitchenView>() {
                @Override
              public void updateItem(OrderKitchenView item, boolean empty) {
                super.updateItem(item, empty);
                    // Rows are reused for different items, so the previous item's classes are
                    // removed first; otherwise colors would pile up.
                    getStyleClass().removeAll("bg_1bbc9b", "border_89d3d6", "top_border", "bg-ebeff2", "bg-white");
                    if (item != null) {
                        super.setStyle("");
                        // A non-empty order number marks an order's header row. A finished header
                        // gets green and borders, and an unfinished header gets borders plus the
                        // order's alternating background. A finished sub-row gets only green, and
                        // other sub-rows only the alternating background.
                        if(!item.getNum_order().isEmpty() && item.getFinished()) {
                            // set style for this row where needed.
                            getStyleClass().add("bg_1bbc9b");
                            getStyleClass().add("border_89d3d6");
                            getStyleClass().add("top_border");
                        }  
                        else if(!item.getNum_order().isEmpty() && !item.getFinished()) {
                            getStyleClass().add("border_89d3d6");
                            getStyleClass().add("top_border");
                            getStyleClass().add(getBackgroundRow(item.getColor()));
                        }
                        else if(item.getNum_order().isEmpty() && item.getFinished()) {
                           getStyleClass().add("bg_1bbc9b");
                        }else{
                            getStyleClass().add(getBackgroundRow(item.getColor()));
                        }
                    }else{
                        // Empty filler rows are painted white.
                        setStyle("-fx-background-color: #ffffff;");
                    }
              }
            };

            return row;
         });
        
       orders.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {

			@Override
			public void changed(ObservableValue observableValue,Object oldValue, Object newValue) {
                            // Maps the selected view row to its LineKitchen through the shared
                            // index of `items` and `lines`.
                            if (orders.getSelectionModel().getSelectedIndex() != -1) {
				int row = items.indexOf(orders.getSelectionModel().getSelectedItem());
				if (row != -1) {
					currentLine = lines.get(row);
				}
			}
		}
        });

       orders.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent t) {
                            // Enter finishes the selected line, subject to finishLine's guards.
                            if (t.getCode() == KeyCode.ENTER) {
				if (orders.getSelectionModel().getSelectedIndex() != -1) {
                                    int row = items.indexOf(orders.getSelectionModel().getSelectedItem());
                                    if (row != -1) {
                                        currentLine = lines.get(row);
                                        finishLine();
                                    } 
				}
                            }
			}
        }); 

       // The table takes 80% of the screen width. Six columns get 10% each and supplements 40%,
       // totalling 100%; e.g. at 1920 px the table is 1536, each column 153.6 and supplements
       // 614.4.
       double widthTable = AppVarUtils.getScreenDimension().getWidth()*0.8;
        orders.setPrefHeight(AppVarUtils.getScreenDimension().getHeight());
        orders.setPrefWidth(widthTable);
        num_order.setPrefWidth(widthTable*0.1);
        time_order.setPrefWidth(widthTable*0.1);
        type_order.setPrefWidth(widthTable*0.1);
        bipper_order.setPrefWidth(widthTable*0.1);
        items_order.setPrefWidth(widthTable*0.1);
        options_order.setPrefWidth(widthTable*0.4);
        source_order.setPrefWidth(widthTable*0.1);
        
        orders.getStyleClass().add("table");
        orders.getStyleClass().add("cell-border");
        orders.getStyleClass().add("table-dispaly");
        main_pane.getChildren().clear();
        main_pane.add(orders, 0, 0);
        main_pane.add(right_pane, 1, 0);
    }
    
    /**
     * Reloads from the database and rebuilds everything; on failure the error is logged and the
     * table is left as it was.
     */
    private void loadOrders(){
        try {
            ordersKitchen = dlDK.loadTicketsKitchen();
            buildLines();
            fillInTale();
        } catch (BasicException ex) {
            Logger.getLogger(MainKitchenController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    public void exit()
    {
        app.showCaisse();
    }
    /**
     * Whole minutes since the order, truncated; e.g. an order placed 150 seconds ago shows 2.
     */
    private int getTimeByOrder(Date dateOrder)
    {
        Date date  = new Date();
        long diff = date.getTime() - dateOrder.getTime();
         long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
      
        return (int)minutes;
    }

    /**
     * For an order with line A holding one item and line B, the result is [A, A's item, B]. Item
     * sub-lines inherit their parent's finished flag.
     */
    private void buildLines() {
        lines.clear();
        numeros_order.clear();
        for (TicketKitchen order : ordersKitchen) {
            for(LineKitchen line : order.getLines()) {
                lines.add(getLine(line,order));
                for(ItemLine item : line.getItems()) {
                    lines.add(getLineItem(item, order,line.isFinished()));
                }
            }
        }
    }
    
    /**
     * Rebuilds the table, then emits one view per line, in the same order as `lines`.
     */
    private void fillInTale() {
        
        createTableView();
        currentLine = null;
        if (!orders.getItems().isEmpty()) {
            orders.getItems().clear();
            orders.setItems(null);
        }
        if(!items.isEmpty()) {items.clear();}
        
        String color = "";
        for(LineKitchen line : lines) {
            // only the first line of an order shows the order columns
            if(numeros_order.contains(line.getNum_order())) {
                // The status, when present, is appended in parentheses to the product name.
                String name_item = line.getStatus() != null ?line.getProduct()+" ("+ line.getStatus() +")":line.getProduct();
                items.add(new OrderKitchenView("","","","",name_item, line.getOptions(), line.getCaisse(),line.isFinished(),color));
            } else {
                // Colors alternate per order: the first order gets "white" because color starts
                // empty, the next "gray", then "white" again, and so on.
                if(!color.isEmpty() && !color.equals("gray")) {
                    color = "gray";
                } else {
                    color = "white";
                }

                String name_item = line.getStatus() != null ?line.getProduct()+" ("+ line.getStatus() +")":line.getProduct();
                numeros_order.add(line.getNum_order());
                items.add(new OrderKitchenView(String.valueOf(line.getNum_order()), String.valueOf(line.getTime())+" min", line.getType_order(), String.valueOf(line.getBipper()), name_item, line.getOptions(), line.getCaisse(),line.isFinished(),color));
            }
        }
       dataLines =  FXCollections.observableArrayList(items);
        orders.getStyleClass().add("");
        orders.setItems(dataLines);
    }
    public void finishLine()
    {
        // Nothing happens with no selection, an already finished line, or an item sub-line, since
        // only real order lines are finished.
        if((currentLine == null) || currentLine.isFinished() || currentLine.isItem())  return;
        try {
            dlDK.finishLine(currentLine.getId());
            // The local flag must be set before finishOrder, which checks the in-memory lines.
            currentLine.setFinished(true);
            finishOrder(currentLine.getTicket());
            loadOrders();
        } catch (BasicException e) {
            LogToFile.log("sever", null, e);
        }
    }
    
    
    @Override
    public void addOrderKitchen(TicketInfo ticket) throws RemoteException {
       Platform.runLater(new Runnable() {
                public void run() {
                     try {
                        dlDK.addOrderKitchen(ticket);
                        loadOrders();
                    } catch (SQLException | BasicException ex) {
                        Logger.getLogger(MainKitchenController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                };
        });
    }
    public void cancelOrder()
    {
        // Item sub-lines are rejected; any order line cancels its whole ticket.
        if((currentLine == null) || currentLine.isItem()) return;
        try {
            dlDK.cancelOrder(currentLine.getTicket());
            loadOrders();
        } catch (BasicException e) {
            LogToFile.log("sever", null, e);
        }
    }

    /**
     * Marks the ticket finished in the database only when every line in `lines` with that ticket
     * id is finished.
     */
    private void finishOrder(int ticket) throws BasicException {
        boolean finished = true;
        for (LineKitchen line : lines) {
            if(line.getTicket() == ticket) {
                if(!line.isFinished()) finished = false;
            }
        }

        if(finished) dlDK.finishOrder(ticket);
    }

    @Override
    public void cancelOrderKitchen(TicketInfo ticket) throws RemoteException {
        
    }

    @Override
    public void updateOrderKitchen(TicketInfo ticket) throws RemoteException {
        Platform.runLater(new Runnable()
       {

            @Override
            public void run()
            {
                try
                {
                    dlDK.updateOrderKitchen(ticket);
                    loadOrders();
                } catch (SQLException | BasicException ex)
                {
                    Logger.getLogger(MainKitchenController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        });
    }
    /**
     * Maps the alternating order color to a CSS class: "" or "white" gives bg-white, and any other
     * value, such as "gray", gives bg-ebeff2.
     */
    public String getBackgroundRow(String color)
    {
        String background_css = "bg-ebeff2";
        if(color.isEmpty() || color.equals("white")){
            background_css = "bg-white";
        }

        return background_css;
    }

    private LineKitchen getLine(LineKitchen line, TicketKitchen order) {
        // Works on a clone so the order-level fields written below land on the display copy, not
        // on the loaded line.
        LineKitchen newLine = (LineKitchen) line.clone();
        newLine.setNum_order(order.getNum_order());
        newLine.setCaisse(order.getCaisse());
        newLine.setTime(getTimeByOrder(order.getDate_order()));
        newLine.setBipper(order.getBipper());
        newLine.setType_order(order.getType_order());
        newLine.setItem(false);
        
        return newLine;
    }
    
    private LineKitchen getLineItem(ItemLine item, TicketKitchen order,boolean finished) {
        LineKitchen newLine = new LineKitchen();
        // Item sub-lines are marked with a trailing " *" and copy the order's number, register,
        // elapsed time, bipper and type.
        newLine.setProduct(item.getProduct()+" *");
        newLine.setUnits(item.getUnits());
        newLine.setIngredients(item.getIngredients());
        newLine.setSupplements(item.getSupplements());
        newLine.setFinished(finished);
        newLine.setNum_order(order.getNum_order());
        newLine.setCaisse(order.getCaisse());
        newLine.setTime(getTimeByOrder(order.getDate_order()));
        newLine.setBipper(order.getBipper());
        newLine.setType_order(order.getType_order());
        newLine.setItem(true);
        
        return newLine;
    }
    
    public void startRmiServer() {
        try {
             // Creates the registry inside this JVM on the default port 1099; if the port is
             // already taken a RemoteException is printed and the binding is skipped.
             LocateRegistry.createRegistry(1099); 
             //Publication de l'objet distant
             MainKitchenController orderRemote = this;
             // Binds under the local host's address with name TestRMI; rebind replaces any object
             // already bound there.
             String url = "rmi://"+InetAddress.getLocalHost().getHostAddress()+"/TestRMI";
             System.out.println("Enregistrement de l'objet avec l'url : " + url);
             Naming.rebind(url, orderRemote);
             System.out.println("Serveur lancé");
         } catch (RemoteException e) {
             e.printStackTrace();
         } catch (UnknownHostException | MalformedURLException ex) {
             Logger.getLogger(MainKitchenController.class.getName()).log(Level.SEVERE, null, ex);
         }

     }
}
