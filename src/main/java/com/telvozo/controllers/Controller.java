package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.components.ButtonCategory;
import com.telvozo.components.HBoxCell;
import com.telvozo.components.PopUpNotification;
import com.telvozo.dao.DataLogicCustomers;
import com.telvozo.dao.DataLogicDK;
import com.telvozo.dao.DataLogicItems;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.events.CustomBasketListCell;
import com.telvozo.pos.admin.DataLogicAdmin;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.printer.DisplayCustomer;
import com.telvozo.pos.ticket.AddressInfo;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.LivreurInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketInfoBuilder;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.BalanceListener;
import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.pos.util.StringUtils;
import com.telvozo.service.AvoirService;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.comtel2000.keyboard.control.DefaultLayer;
import org.comtel2000.keyboard.control.KeyBoardPopup;
import org.comtel2000.keyboard.control.KeyBoardPopupBuilder;
import se.walkercrou.places.GoogleServices;

public class Controller {

	

	private AppView m_App;
	
	

	private DataLogicDK dlDK;
	private int quantity;
	private TicketInfo ticket; // ticket that we work
	TicketInfo tikcetToSendToPrinter;
	private DataLogicSales dlSales;
	private DataLogicItems dlItems;
	private DataLogicOrder dlOrders;
	private DataLogicAdmin dlAdmin;

	protected List<CategoryInfo> categories;
	private List<OptionItemOrder> listChoiceSupplement;
	private List<ItemOrderInfo> listChoiceIngredient;
	private List<ProductTicket> listProducts;
	private List<TableInfo> unavailableTables;
	private String typeOrder;
	private Scene scene;
	private List<LivreurInfo> listLivreurs;
	private TicketInfo lastOrder;
	private boolean mode_edition;
	private AvoirService avoirService;

	private BalanceListener balanceListener ;
	

	private double discountSp; // to save customer discountSp of orders
								// "Sur Place"

	private double discountEmp; // to save customer "Emporter" discount
	private double discountLv;
	private double discountBar;
	private double discountTerasse;
	private double discountHH;

	@FXML
	GridPane pane_balance;

	@FXML
	Button btn_customer_update;

	@FXML
	Button btn_customer;

	@FXML
	Button btn_bar;

	@FXML
	GridPane pane_product;

	@FXML
	FlowPane button_products;

	@FXML
	ListView listView;

	@FXML
	Button btn_attente;

	@FXML
	Button label_qte;

	@FXML
	Label text_total;



	@FXML
	Label btn_ca;

	@FXML
	Button btn_lastOrder;

	@FXML
	VBox vbox1;
	@FXML
	VBox vbox2;
	@FXML
	VBox vbox3;

	@FXML
	VBox panel_bottom;

	@FXML
	GridPane gridPane;

	@FXML
	GridPane gridTop;

	@FXML
	Button btn_suivi;

	@FXML
	Button btn_drawer;

	@FXML
	Button btn_rappel;

	@FXML
	Button btn_edition;

	@FXML
	Button button_sp;

	@FXML
	Button button_emp;

	@FXML
	Button button_lv;

	@FXML
	Button button_bar;

	@FXML
	Button button_terasse;

	@FXML
	Button button_happy;

	@FXML
	Button button_plan;

	@FXML
	GridPane button_caisse;

	@FXML
	GridPane button_update;

	@FXML
	GridPane button_updateLV;

	@FXML
	Label btn_address_clientlv;

	@FXML
	Button btn_trajetlv;

	@FXML
	Label btn_calv;
	@FXML
	Button btn_discountupdatelv;
	@FXML
	Button btn_cancelUpdatelv;
	@FXML
	Button btn_valid_updatelv;

	@FXML
	GridPane button_livraison;

	@FXML
	Button button_plan_update;

	@FXML
	GridPane gridTotal;

	@FXML
	Button btn_next;

	@FXML
	Button btn_encaisse;

	@FXML
	Button btn_cancel_order;

	@FXML
	Button btn_valid_order;

	@FXML
	Button btn_print_caisse;

	@FXML
	Button btn_print_kitchen;

	@FXML
	Button btn_address_client;

	@FXML
	Button btn_trajet;

	@FXML
	Button btn_drawerlv;

	@FXML
	Button btn_rappellv;

	@FXML
	GridPane button_order;

	@FXML
	Button btn_discount;

	@FXML
	Button btn_invoice;

	@FXML
	Button btn_cb;

	@FXML
	Button btn_cash;

	@FXML
	GridPane pane_catalog;

	@FXML
	Button btn_new;

	@FXML
	GridPane pane_categories;
	@FXML
	GridPane button_qtt;

	@FXML
	ScrollPane scroll_products;

	@FXML
	GridPane first_pane_catalog;

	// barcode variables
	// WHen barre code status changes
	// We should get barre code and add produt in ticket
	@FXML
	TextField jTextFieldBarCodeScanner;

	private long currentInitBarCode = new Date().getTime();

	private boolean isFirstBarCode = false;

	private final int TIMER_INTERVAL_FOCUS = 2000;

	private Timer bar_timer;

	@FXML
	GridPane pane_label_qte;

	@FXML
	Button btn_alloResto;

	@FXML
	TextField jTextFieldQRCodeScanner;

	@FXML
	Button btn_qr;

	@FXML
	Button text_weight;

	private double widthPane_label_qte;

	private long currentInitQRCode = new Date().getTime();

	private boolean isFirstQRCode = false;

	private Timer qr_timer;

	boolean chooseBipper;

	protected List<PrinterInfo> printers;
	protected List<PrinterInfo> printersLabel;
	private List<TicketLineInfo> productToSend;
	private ObservableList observableList;
	private List<HBoxCell> m_listItems;
	protected String typeDisplay;
	protected DisplayCustomer displyCustomer;
	private int widthCategory;
	private int heightCategory;
	private int supportCategory;
	private int widthProduct;
	private int heightProduct;
	private int supportProduct;
	private int lineCategory;
	private CustomerInfoExt customer;
	private AddressInfo address;
	private List<TicketLineInfo> listDelete;
	private DataLogicCustomers dlCustomers;
	private double lat;
	private double lon;
	private GoogleServices client;
	private int heightType;
	private DataLogicAdmin dlUser;
	private int itemsSize;

	public void initialize(AppView app, Scene scene) throws BasicException, URISyntaxException {

		this.m_App = app;
		dlCustomers = (DataLogicCustomers) m_App.getBean("com.telvozo.dao.DataLogicCustomers");
		dlSales = (DataLogicSales) m_App.getBean("com.telvozo.dao.DataLogicSales");
		dlItems = (DataLogicItems) m_App.getBean("com.telvozo.dao.DataLogicItems");
		dlSales.setDlItems(dlItems);
		dlDK = (DataLogicDK) m_App.getBean("com.telvozo.dao.DataLogicDK");
		dlAdmin = (DataLogicAdmin) m_App.getBean("com.telvozo.pos.admin.DataLogicAdmin");
		weight = 0.0;
		if ((m_App.getProperties().getProperty("product.size1") != null)
				&& !m_App.getProperties().getProperty("product.size1").isEmpty()) {
			existSize1 = true;
		} else {
			existSize1 = false;
		}
		if ((m_App.getProperties().getProperty("product.size2") != null)
				&& !m_App.getProperties().getProperty("product.size2").isEmpty()) {
			existSize2 = true;
		} else {
			existSize2 = false;
		}
		if ((m_App.getProperties().getProperty("product.size3") != null)
				&& !m_App.getProperties().getProperty("product.size3").isEmpty()) {
			existSize3 = true;
		} else {
			existSize3 = false;
		}

		if ((m_App.getProperties().getProperty("scan.qr") != null)
				&& m_App.getProperties().getProperty("scan.qr").equals("yes")) {
			scanQR = true;
		} else {
			scanQR = false;
		}
		m_FilerUtils = FilerUtils.getInstance();

		buttonsCaisse = new ArrayList<>();

		mode_edition = false;
		btn_edition.setText("Activer \n Edition");
		currentCategory = null;
		printFond = false;
		isSeparate = false;
		displayQuantity = false;

		imageNext = new Image(getClass().getResourceAsStream("/com/telvozo/images/1rightarrow.png"));
		imagePrevious = new Image(getClass().getResourceAsStream("/com/telvozo/images/1leftarrow.png"));

		if (m_App.getProperties().getProperty("image.category") != null
				&& "yes".equals(m_App.getProperties().getProperty("image.category"))) {
			showImageCategoy = true;
		} else {
			showImageCategoy = false;
		}

		if (m_App.getProperties().getProperty("payment.separe") != null
				&& "yes".equals(m_App.getProperties().getProperty("payment.separe"))) {
			paymentSepare = true;
		} else {
			paymentSepare = false;
		}

		if (m_App.getProperties().getProperty("display.numberOrder") != null
				&& "no".equals(m_App.getProperties().getProperty("display.numberOrder"))) {
			displayNumOrder = false;
		} else {
			displayNumOrder = true;
		}

		if (m_App.getProperties().getProperty("display.nameServeur") != null
				&& "yes".equals(m_App.getProperties().getProperty("display.nameServeur"))) {
			displayNameServeur = true;
		} else {
			displayNameServeur = false;
		}

		if (m_App.getProperties().getProperty("print.fondNoir") != null
				&& "yes".equals(m_App.getProperties().getProperty("print.fondNoir"))) {
			printFond = true;
		}
		if (m_App.getProperties().getProperty("separate.option") != null
				&& "yes".equals(m_App.getProperties().getProperty("separate.option"))) {
			isSeparate = true;
		}
		if (m_App.getProperties().getProperty("deactive.quantity") != null
				&& "yes".equals(m_App.getProperties().getProperty("deactive.quantity"))) {
			displayQuantity = false;
		} else {
			displayQuantity = true;
		}

		if (m_App.getProperties().getProperty("units.balance") != null
				&& "yes".equals(m_App.getProperties().getProperty("units.balance"))
				&& m_App.getProperties().getProperty("units.balance.port") != null) {
			isBalanceConnected = true;
			portBalance = m_App.getProperties().getProperty("units.balance.port");
		} else {
			isBalanceConnected = false;
		}

		btnsCategory = new HashMap<>();

		final KeyBoardPopup popup = KeyBoardPopupBuilder.create().initLocale(Locale.ENGLISH)
				.layer(DefaultLayer.NUMBLOCK).build();

		popup.addGlobalFocusListener();

		Image imageBarre = new Image(
				getClass().getResource("/com/telvozo/images/barre.png").toURI().toString(), 30, 30, false, false);
		btn_bar.setGraphic(new ImageView(imageBarre));

		Image imageQR = new Image(
				getClass().getResource("/com/telvozo/images/qrCode.png").toURI().toString(), 30, 30, false, false);
		btn_qr.setGraphic(new ImageView(imageQR));

		client = new GoogleServices();
		lat = 0.0;
		lon = 0.0;
		listButton = new ArrayList<>();

		gridTotal.setPrefWidth(dim.getWidth() * 0.3);

		widthPane_label_qte = pane_catalog.getPrefWidth() * 0.3;

		loadPaneCatalog();

		btn_print_kitchen.setText("  Valider\n    et\nEnvoyer\nCuisine");
		btn_cancel_order.setText("    Annuler\nModification");
		btn_print_caisse.setText("   valider\n      et\n Imprimer\nADDITION");

		loadButtonCaisse();

		gridPane.getChildren().clear();
		gridPane.add(button_caisse, 0, 0);

		printers = new ArrayList<PrinterInfo>();
		printersLabel = new ArrayList<PrinterInfo>();
		productToSend = new ArrayList<TicketLineInfo>();
		listDelete = new ArrayList<TicketLineInfo>();

		// Here will put elements
		observableList = FXCollections.observableArrayList();

		m_listItems = new ArrayList<HBoxCell>();

		btn_suivi.setWrapText(true);
		btn_suivi.setText("    Suivi \ncommande");
		btn_drawer.setWrapText(true);
		btn_drawer.setText("Ouvrir \n Tiroir");

		btn_rappel.setWrapText(true);
		btn_rappel.setText("Rappel \n Ticket");
		btn_new.setWrapText(true);
		btn_new.setText("  Nouvelle \n Commande");

		btn_drawerlv.setWrapText(true);
		btn_drawerlv.setText("Ouvrir \n Tiroir");

		btn_rappellv.setWrapText(true);
		btn_rappellv.setText("Rappel \n Ticket");

		button_plan.setWrapText(true);
		button_plan.setText("  Plan \n Table");

		dlUser = (DataLogicAdmin) m_App.getBean("com.telvozo.pos.admin.DataLogicAdmin");

		typeDisplay = m_App.getProperties().getProperty("machine.display");
		displyCustomer = new DisplayCustomer(m_App.getDeviceTicket());

		this.scene = scene;
		// set icone of button attent
		Image imageAttente = new Image(getClass().getResourceAsStream("/com/telvozo/images/hourglass.png"));
		btn_attente.setGraphic(new ImageView(imageAttente));

		// mark the button of the current type of order as selected
		if ("Sur Place".equals(typeOrder)) {

			if (button_sp.getStyleClass().contains("type_order")) {
				button_sp.getStyleClass().remove("type_order");
			}
			if (!button_sp.getStyleClass().contains("type_order_selected")) {
				button_sp.getStyleClass().add("type_order_selected");
			}

		} else {

			if (button_emp.getStyleClass().contains("type_order")) {
				button_emp.getStyleClass().remove("type_order");
			}
			if (!button_emp.getStyleClass().contains("type_order_selected")) {
				button_emp.getStyleClass().add("type_order_selected");
			}
		}

		dlOrders = (DataLogicOrder) m_App.getBean("com.telvozo.dao.DataLogicOrder");

		loadCategories();

		initTicket();

		listView.setCellFactory(new Callback<ListView<HBoxCell>, ListCell<HBoxCell>>() {
			public CustomBasketListCell call(ListView<HBoxCell> listView) {
				return new CustomBasketListCell();
			}
		});

		if (m_App.getProperties().getProperty("commande.plustard") != null
				&& "yes".equals(m_App.getProperties().getProperty("commande.plustard"))) {
			btn_next.setText("Plus tard");
			AppLocal.ISPLUSTARD = true;
		}

		if (m_App.getProperties().getProperty("ticket.rendMonnaie") != null
				&& "yes".equals(m_App.getProperties().getProperty("ticket.rendMonnaie"))) {
			AppLocal.ISRENDMONNAIE = true;
		}

		m_timer = new Timer();

		if (!AppLocal.isVersionRetailSale() && AppLocal.is_call_center != null
				&& AppLocal.is_call_center.equals("yes") && AppLocal.call_center_type_caisse != null
				&& AppLocal.call_center_type_caisse.equals("Serveur")) {
			try {
				m_PopUpNotification = new PopUpNotification(scene, new Stage(), dlOrders);
				m_PopUpNotification.setmAppView(app);
				m_PopUpNotification.init();
			} catch (IOException ex) {
				ex.printStackTrace();
			} 

			m_timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					List<TicketInfo> items;
					try {
						items = dlOrders.loadTicketCallCenter();

						Platform.runLater(new Runnable() {
							public void run() {
								if (m_PopUpNotification.needUpdate(items.size()) && !m_PopUpNotification.isShowing()) {
									m_PopUpNotification.setTotalOrders(items.size());
									m_PopUpNotification.show();
								}
							}
						});
					} catch (BasicException ex) {
						LogToFile.log("sever", null, ex);
					} catch (Exception ex) {
						LogToFile.log("sever", null, ex);
					}

				}

			}, 0, TIMER_INTERVAL_CALLCENTER_ONLINE);
		}

		initBarCodeScanner();
		jTextFieldBarCodeScanner.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				isBarCodeUpdated(jTextFieldBarCodeScanner.getText().toString());
				jTextFieldBarCodeScanner.requestFocus();
			}
		});

		btn_bar.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.getClickCount() == 1) {
					focusTextBar();
				}
				if (event.getClickCount() == 2) {
					loadPopUpBar();
				}
			}
		});
		avoirService = new AvoirService(dlOrders, app);
		
		if (scanQR) {
			initQRCodeScanner();
			jTextFieldQRCodeScanner.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if (event.getCode() == KeyCode.ENTER) {
						appendTicketScanner(jTextFieldQRCodeScanner.getText());
						jTextFieldQRCodeScanner.requestFocus();
					}
				}
			});
		}
		
		if(isBalanceConnected){
			listenToBalance();
		}
	}

	private Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

	private CategoryInfo currentCategory;

	private final int TIMER_INTERVAL_SYNCHRONIZE = 600000;

	private final int TIMER_INTERVAL_CALLCENTER_ONLINE = 30000;

	private Timer m_timer;

	private Timer mqr_timer;

	private PopUpNotification m_PopUpNotification;

	private HashMap<Integer, ButtonCategory> btnsCategory;
	private List<Button> listButton;

	private boolean printFond;

	private boolean isSeparate;

	private boolean displayNumOrder;

	private boolean displayNameServeur;

	private boolean displayQuantity;

	public void gotoSearch() {
		m_App.getAppUserView().showTask("com.telvozo.pos.customers.panelSearchCustomer");
		AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
		AppLocal.view_current = "com.telvozo.pos.customers.panelSearchCustomer";
	}

	public void loadCustomer() {
		try {
			customer = dlCustomers.getCustomersID(AppLocal.Client_ID);
			ticket.setCustomer(customer);

			btn_customer.setText(customer.getName());
			btn_customer_update.setText(customer.getName());
		} catch (BasicException ex) {
			LogToFile.log("sever", null, ex);
		}
	}

	private GridPane panesProduct[];
	private int pageProduct;
	private int indexProduct;
	private int column;
	private int row;
	private static int numberColumnProduct = 5;
	private static int numberRowProduct = 5;
	private int numberPage;

	private GridPane panesCategory[];
	private int pageCategory;
	private int indexCategory;
	private int columnCategory;
	private int rowCategory;
	private static int numberColumnCategory = 4;
	private static int numberRowCategory = 4;
	private int numberPageCategory;

	private Image imageNext;
	private Image imagePrevious;

	private List<Button> buttonsCaisse;

	private boolean paymentSepare;

	private boolean showImageCategoy;

	private FilerUtils m_FilerUtils = null;

	private boolean existSize1;
	private boolean existSize2;
	private boolean existSize3;

	private boolean scanQR;

	private void appendTicketScanner(String data) {

		AppLocal.table = null;
		button_plan.setText("  Plan \n Table");
		List<String> arrays = StringUtils.asLines2(data);

		System.out.println(arrays);
		TicketInfo tmp;
		tmp = TicketInfoBuilder.create(m_App, dlSales).build(arrays).toTicketInfo();
		System.out.println("Output");
		ticket = tmp;
		loadPanier();
	}

	public void focusTextBar() {
		jTextFieldBarCodeScanner.requestFocus();
	}

	public void focusTextQR() {
		jTextFieldQRCodeScanner.requestFocus();
	}

	private final String DISCOUNT_PERMISSION = "2";

	private boolean has_discount_permission;

	private final String DRAWER_PERMISSION = "0";

	private boolean has_drawer_permission;

	private boolean isBalanceConnected;

	private String portBalance;
	private boolean mode_balance;

	private Double weight;
}
