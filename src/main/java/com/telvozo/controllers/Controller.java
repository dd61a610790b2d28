/*
 * Runs the main JavaFX cash-register screen. initialize reads properties, wires the data-logic
 * beans and builds paged grids of category and product buttons, while the ticket field holds the
 * order being taken and loadPanier rebuilds the basket list from it. A product click passes
 * through size and option pop-ups into buttonTransition, which either adds quantity to a matching
 * open line or appends lines through addTicketLine. Checkout paths compute net and tax amounts,
 * number and save the order, then hand a cloned ticket to executor tasks that print and notify a
 * remote kitchen screen. Table, customer, delivery and navigation state is shared through static
 * AppLocal fields.
 */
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

import com.telvozo.beans.TicketAvoir;
import com.telvozo.controllers.displayKitchen.AddOrderInterface;
import com.telvozo.format.Formats;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.payment.TPE;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.CarteOrderInfo;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.Point;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductSizeInfo;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.SupplementProduct;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.BarCodeValidator;
import com.telvozo.pos.util.ColorUtils;

import java.io.File;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JFrame;

import com.google.maps.model.LatLng;
import com.itextpdf.text.DocumentException;
import se.walkercrou.places.AddressFinderHelper;

/**
 * Cash register controller: pop-up editors for products, categories and
 * barcodes, and the loading and refreshing of the table, address and
 * delivery views.
 */
public class Controller {

	

	/**
	 * Application context set by initialize. It supplies the data-logic beans, the properties that
	 * switch most features on or off, the logged-in user, the active cash index and the device
	 * used for the customer display.
	 */
	private AppView m_App;
	
	

	private DataLogicDK dlDK;
	private int quantity;
	/**
	 * initTicket replaces it with a fresh instance after a saved or cancelled order, and
	 * loadTicketMAJ, loadTicketMAJLV, appendTicketScanner and the recall pop-ups swap it
	 * wholesale. Pop-up callbacks read this field when they close, so they act on whatever ticket
	 * is current at that moment.
	 */
	private TicketInfo ticket; // ticket that we work
	/**
	 * Looked up from the application beans in initialize, where it is also given the items bean.
	 * Almost every catalog, ticket, tax and printer query goes through it, so the other methods
	 * depend on initialize having run first.
	 */
	private DataLogicSales dlSales;
	private DataLogicItems dlItems;
	private DataLogicOrder dlOrders;
	private DataLogicAdmin dlAdmin;

	/**
	 * Root categories drawn by loadCategories. loadPaneCatalog reads them before the first draw,
	 * and they are read again from the database whenever the order type changes or a category is
	 * edited or created.
	 */
	protected List<CategoryInfo> categories;
	/**
	 * Working copies of the option, ingredient and menu-product choices. They are reset before a
	 * pop-up opens and then overwritten with the pop-up's result, so their contents matter mainly
	 * between those two moments.
	 */
	private List<OptionItemOrder> listChoiceSupplement;
	private List<ItemOrderInfo> listChoiceIngredient;
	private List<ProductTicket> listProducts;
	/**
	 * Refreshed from the database before a table pop-up opens.
	 */
	private List<TableInfo> unavailableTables;
	/**
	 * Current order type as a French label: "Sur Place", "A Emporter", "En Livraison", "BAR",
	 * "Terasse" or "Happy Hour". It selects the catalog filter code, the per-type price and the
	 * automatic discount. A switch on a null string throws, so loadPaneCatalog sets it before
	 * initTicket first runs.
	 */
	private String typeOrder;
	private Scene scene;
	/**
	 * Delivery people, re-read from the database before the delivery views are filled and before
	 * each delivery pop-up.
	 */
	private List<LivreurInfo> listLivreurs;
	/**
	 * Most recent ticket of the delivery customer, with its lines loaded by loadLV. loadLastOrder
	 * copies those lines into a new ticket, and the delivery resets set it back to null.
	 */
	private TicketInfo lastOrder;
	/**
	 * When true, category and product buttons open edit pop-ups instead of selecting or ordering.
	 * edit toggles it and relabels the edition button to match.
	 */
	private boolean mode_edition;
	/**
	 * Creates the credit tickets printed for negative "Avoir" payments after a sale.
	 */
	private AvoirService avoirService;

	/**
	 * Started by listenToBalance with the scale port, the weight button and the current weight.
	 */
	private BalanceListener balanceListener ;
	

	private double discountSp; // to save customer discountSp of orders
								// "Sur Place"

	private double discountEmp; // to save customer "Emporter" discount
	/**
	 * Like discountSp and discountEmp, these hold percentages parsed from the discount.*
	 * properties by loadPaneCatalog. Zero means the type has no automatic discount, and the
	 * matching add*Discount helper then leaves the ticket unchanged.
	 */
	private double discountLv;
	private double discountBar;
	private double discountTerasse;
	private double discountHH;

	/**
	 * Scale panel. loadPaneCatalog shows it left of the categories only in retail mode with a
	 * connected scale, taking 20% of the catalog width.
	 */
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

	/**
	 * Basket list. loadPanier rebuilds its items from the ticket lines, and the cell factory set
	 * in initialize draws them with CustomBasketListCell.
	 */
	@FXML
	ListView listView;

	@FXML
	Button btn_attente;

	/**
	 * Keypad display: the qtt* methods append digits, selectPoint adds a dot and cleanQtt deletes
	 * the last character. getPorValue parses its text as the quantity of the next product, and
	 * loadPanier empties it after each redraw.
	 */
	@FXML
	Button label_qte;

	/**
	 * Shows "Total : " followed by the ticket total; loadPanier rewrites it after each change to
	 * the basket.
	 */
	@FXML
	Label text_total;



	/**
	 * Customer turnover on the delivery panel, filled by loadLV.
	 */
	@FXML
	Label btn_ca;

	/**
	 * Opens loadLastOrder. loadLV writes the last order's date into it, or a plain label when the
	 * customer has no earlier order.
	 */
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

	/**
	 * Holds one of four button panels, swapped by clearing it: button_caisse for normal sales,
	 * button_update for editing a pending ticket, button_updateLV for editing a delivery and
	 * button_livraison for a new delivery.
	 */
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

	/**
	 * Total block. loadPaneGridTotal, loadPaneGridTotalLVMAJ, the validUpdate methods and the
	 * retail branch of loadPaneCatalog each rearrange its children and heights.
	 */
	@FXML
	GridPane gridTotal;

	/**
	 * Adds a separator line through next. initialize relabels it "Plus tard" when
	 * commande.plustard is yes.
	 */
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

	/**
	 * Time in milliseconds of the last valid barcode or of the last scanner reset.
	 */
	private long currentInitBarCode = new Date().getTime();

	/**
	 * Set on the first check after a reset; cleared again when a product is found or the field is
	 * wiped.
	 */
	private boolean isFirstBarCode = false;

	/**
	 * Milliseconds between forced focus requests on the scanner fields, so that scanner keystrokes
	 * keep arriving in those fields.
	 */
	private final int TIMER_INTERVAL_FOCUS = 2000;

	/**
	 * Created by initBarCodeScanner when it is still null.
	 */
	private Timer bar_timer;

	@FXML
	GridPane pane_label_qte;

	@FXML
	Button btn_alloResto;

	@FXML
	TextField jTextFieldQRCodeScanner;

	@FXML
	Button btn_qr;

	/**
	 * Its text shows the weight as "<value> Kg". "0.00 Kg" means no weight, and getPorValue then
	 * falls back to the keypad.
	 */
	@FXML
	Button text_weight;

	/**
	 * 30% of the catalog's preferred width. It is shared by the quantity label (55%), the scanner
	 * field (5%) and the scanner button (40%).
	 */
	private double widthPane_label_qte;

	private long currentInitQRCode = new Date().getTime();

	private boolean isFirstQRCode = false;

	private Timer qr_timer;

	boolean chooseBipper;

	/**
	 * Kitchen printers that must receive the current ticket, with no id listed twice.
	 * prepareTicketCuisine and prepareTicketCuisineMAJ1 clear and refill it, so the checkout
	 * methods copy it before handing it to background tasks.
	 */
	protected List<PrinterInfo> printers;
	/**
	 * Label printers gathered by prepareLabel for the ticket being printed, with no id listed
	 * twice.
	 */
	protected List<PrinterInfo> printersLabel;
	/**
	 * Lines to print in the kitchen, in ticket order, with separator entries where the ticket has
	 * "next" lines. It is filled together with printers.
	 */
	private List<TicketLineInfo> productToSend;
	/**
	 * Runs printing and the remote kitchen-screen calls off the JavaFX thread. The cached pool
	 * starts threads as tasks arrive.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Backing list of listView; loadPanier refills it from m_listItems with setAll.
	 */
	private ObservableList observableList;
	/**
	 * Basket cells built by loadPanier: one per line, an extra one under a line that has a
	 * discount, and one for a global discount.
	 */
	private List<HBoxCell> m_listItems;
	/**
	 * Value of machine.display. "window" makes the customer display clear after an order; any
	 * other value makes the checkout show the total on it.
	 */
	protected String typeDisplay;
	/**
	 * Customer-facing display, fed with the total by loadPanier and by the checkout methods.
	 */
	protected DisplayCustomer displyCustomer;
	/**
	 * Button sizes in pixels and cells per page. They are recomputed from the screen size on every
	 * loadCategories and loadProduct call.
	 */
	private int widthCategory;
	private int heightCategory;
	private int supportCategory;
	private int widthProduct;
	private int heightProduct;
	private int supportProduct;
	private int lineCategory;
	/**
	 * Customer and address of the delivery being taken or edited. loadLV and loadTicketMAJLV set
	 * them; loadAfterLV and cancelOrderLV clear them.
	 */
	private CustomerInfoExt customer;
	private AddressInfo address;
	/**
	 * Saved lines that no longer appear in the edited ticket. prepareTicketCuisineMAJ1 fills it so
	 * the kitchen update can list them as removed.
	 */
	private List<TicketLineInfo> listDelete;
	private DataLogicCustomers dlCustomers;
	/**
	 * Coordinates of the delivery address. They stay 0.0 until an address is loaded, and showMap
	 * draws nothing while either is 0.0.
	 */
	private double lat;
	private double lon;
	/**
	 * Service client that gives the travel duration and the route points between the restaurant
	 * and the customer.
	 */
	private GoogleServices client;
	/**
	 * 40% of the screen height, split equally among the order-type buttons.
	 */
	private int heightType;
	private DataLogicAdmin dlUser;
	/**
	 * Item count of the grid built last: categories after loadCategories, products after
	 * loadProduct. It is used as the position of a newly created product.
	 */
	private int itemsSize;

	/**
	 * Other methods rely on what is set up here. It pulls the data-logic beans from the
	 * application, reads the feature flags, builds the catalog and button panels, creates the
	 * first ticket and starts the scanner, call-center and scale listeners. The order of steps
	 * matters, because loadPaneCatalog sets the typeOrder and categories that loadCategories and
	 * initTicket need.
	 */
	public void initialize(AppView app, Scene scene) throws BasicException, URISyntaxException {

		this.m_App = app;
		dlCustomers = (DataLogicCustomers) m_App.getBean("com.telvozo.dao.DataLogicCustomers");
		dlSales = (DataLogicSales) m_App.getBean("com.telvozo.dao.DataLogicSales");
		dlItems = (DataLogicItems) m_App.getBean("com.telvozo.dao.DataLogicItems");
		// The sales bean is given the items bean before either is used.
		dlSales.setDlItems(dlItems);
		dlDK = (DataLogicDK) m_App.getBean("com.telvozo.dao.DataLogicDK");
		dlAdmin = (DataLogicAdmin) m_App.getBean("com.telvozo.pos.admin.DataLogicAdmin");
		weight = 0.0;
		// Each size flag is true when its product.sizeN property is present and non-empty.
		// laodPopUpSizeProduct offers a product's sizeN entry only when the matching flag is set.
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

		// QR scanning needs scan.qr set exactly to "yes"; any other value, or no value, leaves the
		// QR field and its listener off.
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

		// Arrow images for the previous and next buttons that the paging code puts on multi-page
		// grids.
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

		// Unlike the other flags, order numbers print by default, and only an explicit "no" turns
		// them off.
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
		// Inverted flag: deactive.quantity = yes sets displayQuantity to false, which is passed to
		// the kitchen printing calls. Elsewhere the same property is read directly to switch
		// ticket lines to one-line-per-unit mode.
		if (m_App.getProperties().getProperty("deactive.quantity") != null
				&& "yes".equals(m_App.getProperties().getProperty("deactive.quantity"))) {
			displayQuantity = false;
		} else {
			displayQuantity = true;
		}

		// The scale counts as connected only when units.balance is yes and a port is given. The
		// port is kept for listenToBalance at the end of initialize.
		if (m_App.getProperties().getProperty("units.balance") != null
				&& "yes".equals(m_App.getProperties().getProperty("units.balance"))
				&& m_App.getProperties().getProperty("units.balance.port") != null) {
			isBalanceConnected = true;
			portBalance = m_App.getProperties().getProperty("units.balance.port");
		} else {
			isBalanceConnected = false;
		}

		// Must exist before loadCategories fills it.
		btnsCategory = new HashMap<>();

		// Numeric on-screen keyboard in English layout, attached to fields through a global focus
		// listener.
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

		// The total block takes 30% of the screen width, and its children are later sized relative
		// to it.
		gridTotal.setPrefWidth(dim.getWidth() * 0.3);

		// Computed before loadPaneCatalog, which sizes the quantity row from it.
		widthPane_label_qte = pane_catalog.getPrefWidth() * 0.3;

		// Sets typeOrder, categories, the discounts and the total block; loadCategories and
		// initTicket below depend on these.
		loadPaneCatalog();

		btn_print_kitchen.setText("  Valider\n    et\nEnvoyer\nCuisine");
		btn_cancel_order.setText("    Annuler\nModification");
		btn_print_caisse.setText("   valider\n      et\n Imprimer\nADDITION");

		// Reads the user's permissions and fills the left button column; the retail and restaurant
		// layouts differ.
		loadButtonCaisse();

		// The screen starts on the normal sales panel.
		gridPane.getChildren().clear();
		gridPane.add(button_caisse, 0, 0);

		// Created here, before any checkout can call prepareTicketCuisine or prepareLabel, which
		// clear and refill these lists.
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
		// The customer display is driven through the application's ticket device.
		displyCustomer = new DisplayCustomer(m_App.getDeviceTicket());

		this.scene = scene;
		// set icone of button attent
		Image imageAttente = new Image(getClass().getResourceAsStream("/com/telvozo/images/hourglass.png"));
		btn_attente.setGraphic(new ImageView(imageAttente));

		// mark the button of the current type of order as selected
		if ("Sur Place".equals(typeOrder)) {

			// Only the sit-in or the take-away button is highlighted at start; any starting type
			// other than "Sur Place" marks take-away.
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

		// Order bean used by call-center polling, the payment pop-up and credit-ticket updates. It
		// is fetched here, after the catalog setup, which does not use it.
		dlOrders = (DataLogicOrder) m_App.getBean("com.telvozo.dao.DataLogicOrder");

		// Builds the category grid from the categories set by loadPaneCatalog. The product grid
		// stays empty until a category is clicked.
		loadCategories();

		// First ticket. Its automatic discount depends on the typeOrder set above.
		initTicket();

		// Basket rows are drawn by a custom cell class.
		listView.setCellFactory(new Callback<ListView<HBoxCell>, ListCell<HBoxCell>>() {
			public CustomBasketListCell call(ListView<HBoxCell> listView) {
				return new CustomBasketListCell();
			}
		});

		// Plus-tard mode relabels the next button, and next() then allows one separator per
		// ticket; the global AppLocal.ISPLUSTARD flag is set as well.
		if (m_App.getProperties().getProperty("commande.plustard") != null
				&& "yes".equals(m_App.getProperties().getProperty("commande.plustard"))) {
			btn_next.setText("Plus tard");
			AppLocal.ISPLUSTARD = true;
		}

		// ticket.rendMonnaie = yes only sets the global AppLocal.ISRENDMONNAIE flag.
		if (m_App.getProperties().getProperty("ticket.rendMonnaie") != null
				&& "yes".equals(m_App.getProperties().getProperty("ticket.rendMonnaie"))) {
			AppLocal.ISRENDMONNAIE = true;
		}

		// Shared timer. It is created before initBarCodeScanner and initQRCodeScanner, which
		// schedule their focus tasks on it.
		m_timer = new Timer();

		// Polling runs only on non-retail tills in call-center mode whose call-center type is
		// "Serveur".
		if (!AppLocal.isVersionRetailSale() && AppLocal.is_call_center != null
				&& AppLocal.is_call_center.equals("yes") && AppLocal.call_center_type_caisse != null
				&& AppLocal.call_center_type_caisse.equals("Serveur")) {
			try {
				// Pop-up that announces incoming call-center orders. If its FXML fails to load,
				// the stack trace is printed and the field stays null.
				m_PopUpNotification = new PopUpNotification(scene, new Stage(), dlOrders);
				m_PopUpNotification.setmAppView(app);
				m_PopUpNotification.init();
			} catch (IOException ex) {
				ex.printStackTrace();
			} 

			// Polls the call-center orders every 30 s, starting at once. The database query runs
			// on the timer thread, and only the pop-up update is passed to the JavaFX thread.
			m_timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					List<TicketInfo> items;
					try {
						items = dlOrders.loadTicketCallCenter();

						Platform.runLater(new Runnable() {
							public void run() {
								// Shown only when the order count calls for an update and the
								// pop-up is not already visible, so repeated polls do not stack
								// windows.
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

		// Resets the barcode field and starts asking for focus on it every 2 s.
		initBarCodeScanner();
		// Each key release hands the whole field text to isBarCodeUpdated, which acts once the
		// text forms a valid barcode; focus is then reclaimed.
		jTextFieldBarCodeScanner.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				isBarCodeUpdated(jTextFieldBarCodeScanner.getText().toString());
				jTextFieldBarCodeScanner.requestFocus();
			}
		});

		// A double click also delivers a first event with click count 1, so the field is focused
		// before the manual barcode pop-up opens.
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
		// Needs dlOrders, so it is created after that bean.
		avoirService = new AvoirService(dlOrders, app);
		
		// QR text is handled on Enter only: the whole field is parsed into a ticket, then the
		// field is cleared and refocused.
		if (scanQR) {
			initQRCodeScanner();
			jTextFieldQRCodeScanner.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if (event.getCode() == KeyCode.ENTER) {
						appendTicketScanner(jTextFieldQRCodeScanner.getText());
						jTextFieldQRCodeScanner.clear();
						jTextFieldQRCodeScanner.requestFocus();
					}
				}
			});
		}
		
		// Starts reading the scale when one was configured above.
		if(isBalanceConnected){
			listenToBalance();
		}
	}

	/**
	 * Screen size read once when the controller is created. The total block and the left button
	 * column are sized from it.
	 */
	private Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

	/**
	 * Day-month-year pattern used on the last-order button.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Category whose products are shown; null until one is clicked. Product edits, the stock
	 * refresh after a sale and reloadCategories use it to redraw that category.
	 */
	private CategoryInfo currentCategory;

	private final int TIMER_INTERVAL_SYNCHRONIZE = 600000;

	/**
	 * Call-center polling period in milliseconds, which is 30 seconds.
	 */
	private final int TIMER_INTERVAL_CALLCENTER_ONLINE = 30000;

	/**
	 * Shared timer that runs the call-center poll and the scanner refocus tasks.
	 */
	private Timer m_timer;

	private Timer mqr_timer;

	private PopUpNotification m_PopUpNotification;

	/**
	 * Maps a category id to its button and base colour, so that a click can restore every button's
	 * own colour before highlighting the chosen one.
	 */
	private HashMap<Integer, ButtonCategory> btnsCategory;
	/**
	 * Order-type buttons shown in the type column, in display order, as filled by loadPaneCatalog.
	 */
	private List<Button> listButton;

	/**
	 * Kitchen printing options read from print.fondNoir, separate.option and display.nameServeur;
	 * they are passed unchanged to the printer helper.
	 */
	private boolean printFond;

	private boolean isSeparate;

	private boolean displayNumOrder;

	private boolean displayNameServeur;

	private boolean displayQuantity;

	/**
	 * Opens the customer search panel and records the caisse panel as the view to come back to.
	 */
	public void gotoSearch() {
		m_App.getAppUserView().showTask("com.telvozo.pos.customers.panelSearchCustomer");
		AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
		AppLocal.view_current = "com.telvozo.pos.customers.panelSearchCustomer";
	}

	/**
	 * Loads the customer chosen on the search panel (AppLocal.Client_ID) onto the ticket and
	 * writes the name on both customer buttons. A database error is logged and leaves the ticket
	 * unchanged.
	 */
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

	/**
	 * One grid per product page; only panesProduct[pageProduct] is shown in pane_product.
	 */
	private GridPane panesProduct[];
	/**
	 * Page shown, plus the cursor (page index, column, row) where the next product button goes
	 * while loadProduct fills the pages.
	 */
	private int pageProduct;
	private int indexProduct;
	private int column;
	private int row;
	/**
	 * A product page has 5 × 5 = 25 cells.
	 */
	private static int numberColumnProduct = 5;
	private static int numberRowProduct = 5;
	private int numberPage;

	/**
	 * The same paging state, kept for the category pages.
	 */
	private GridPane panesCategory[];
	private int pageCategory;
	private int indexCategory;
	private int columnCategory;
	private int rowCategory;
	/**
	 * A category page has 4 × 4 = 16 cells.
	 */
	private static int numberColumnCategory = 4;
	private static int numberRowCategory = 4;
	private int numberPageCategory;

	private Image imageNext;
	private Image imagePrevious;

	/**
	 * Buttons of the left column, rebuilt by loadButtonCaisse according to the licence and the
	 * user's permissions.
	 */
	private List<Button> buttonsCaisse;

	/**
	 * payment.separe = yes lets encaisserPart2 offer split payment.
	 */
	private boolean paymentSepare;

	/**
	 * image.category = yes adds a 30 × 30 image, read from the category's file, to each category
	 * button.
	 */
	private boolean showImageCategoy;

	/**
	 * Resolves the paths of category image files.
	 */
	private FilerUtils m_FilerUtils = null;

	/**
	 * Whether product.size1, size2 and size3 are configured. Extra product sizes with those names
	 * are offered only when the matching flag is set.
	 */
	private boolean existSize1;
	private boolean existSize2;
	private boolean existSize3;

	private boolean scanQR;

	/**
	 * Replaces the current ticket with one built from the scanned text. The text is split into
	 * lines and passed to TicketInfoBuilder; the chosen table is dropped first and the plan button
	 * reset.
	 */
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

	/**
	 * Permission codes passed to hasPermission by loadButtonCaisse. The results decide whether the
	 * discount and drawer buttons appear, and the discount result is also passed to the option
	 * pop-ups.
	 */
	private final String DISCOUNT_PERMISSION = "2";

	private boolean has_discount_permission;

	private final String DRAWER_PERMISSION = "0";

	private boolean has_drawer_permission;

	private boolean isBalanceConnected;

	/**
	 * Serial port of the scale.
	 */
	private String portBalance;
	/**
	 * Set by getPorValue: true when the quantity came from the scale weight, false when it came
	 * from the keypad.
	 */
	private boolean mode_balance;

	/**
	 * Last weight entered through the weight pop-up; buttonTransition resets it to 0 after a
	 * product is added.
	 */
	private Double weight;

    /**
     * Edits a product in a right-hand pop-up, 40% of the screen wide and placed at 60% of the
     * screen width. On confirm the product is saved together with its former position, and the
     * current category's grid is redrawn.
     */
    private void loadEditProduct(ProductInfoExt product) {
        try {
            String fxmlFile = "/fxml/popUp_editProduct.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            editProductController controller = (editProductController) loader.getController();
            Scene scenePop = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth() * 0.4, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.setX(AppVarUtils.getScreenDimension().getWidth()*0.6);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);;
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, product);
            modalStage.show();
            // Open pop-ups are tracked in AppLocal.listPopUp. The pop-ups in this class add
            // themselves after show and remove themselves in their hidden handler.
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    // Result layout: [0] the edited product, [1] its position before editing, [2]
                    // whether the user confirmed.
                    Object[] result = controller.getResult();
                    if ((Boolean)result[2]) {
                        ProductInfoExt productTmp = (ProductInfoExt) result[0];
                        int oldPosition =  (Integer)result[1];

                        try {
                            dlItems.updateProductCaisse(productTmp, oldPosition);
                            // Without a selected category there is no product grid to refresh.
                            if (currentCategory != null) {
                                loadProduct(currentCategory.getID());
                            }
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }

                }
            });
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);

        }

    }

    /**
     * Edits a category in the same right-hand pop-up layout. On confirm it is saved with its old
     * position, the categories are reloaded and the grid is rebuilt, which returns to the first
     * page and drops the selection highlight.
     */
    private void loadEditCategory(CategoryInfo category) {
        try {
            String fxmlFile = "/fxml/popUp_editCategory.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            editCategoryController controller = (editCategoryController) loader.getController();
            Scene scenePop = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth() * 0.4, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setX(AppVarUtils.getScreenDimension().getWidth() * 0.6);
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);;
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, category);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    if ((Boolean)result[2]) {
                        CategoryInfo categoryTmp = (CategoryInfo) result[0];
                        int oldPosition =  (Integer)result[1];

                        try {
                            dlItems.updateCategoryCaisse(categoryTmp, oldPosition);
                            categories = dlSales.getRootCategories();
                            // loadCategories also empties the product grid.
                            loadCategories();
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }

                }
            });
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);

        }

    }    

    /**
     * Manual barcode entry, opened by a double click on the barcode button. A confirmed code goes
     * through isBarCodeUpdated exactly as if it had been scanned.
     */
    public void loadPopUpBar() {
        try {
            String fxmlFile = "/fxml/popUp_barcode.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            barCodeController controller = (barCodeController) loader.getController();
            Scene scenePop = new Scene(rootNode, 400, 400);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);;
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    // Result layout: [0] the entered code, [1] confirmed.
                    Object[] result = controller.getResult();
                    if ((Boolean)result[1]) {
                        String code = (String)result[0];
                        isBarCodeUpdated(code);
                    }

                }
            });
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);

        }

    }

    /**
     * Called on return from the table plan. It shows the chosen table's number on the plan button
     * and clears the table-choosing flag.
     */
    public void loadTable() {
        if (AppLocal.table != null) {
            AppLocal.chooseTable = false;
            button_plan.setText("Table \n " + AppLocal.table.getNumber());
        }
    }

    /**
     * Hands the current customer, address and ticket to the delivery-client panel in
     * change-address mode. It does nothing until both the customer and the address are known.
     */
    public void changeAddress() {
        if (address != null && customer != null) {
            AppLocal.oldAddress = address;
            AppLocal.customer_to_change = customer;
            AppLocal.changeAddress = true;
            AppLocal.ticketLivraison = ticket;
            m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelLVClient");
            AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
            AppLocal.view_current = "com.telvozo.pos.sales.JPanelLVClient";
        }
    }

    /**
     * Opens the delivery-client panel and keeps the current ticket in AppLocal.ticketLivraison.
     */
    public void gotoLV() {
        AppLocal.ticketLivraison = ticket;
        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelLVClient");
        AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
        AppLocal.view_current = "com.telvozo.pos.sales.JPanelLVClient";
    }

    /**
     * Same as loadTable, for the plan button of the edit panel.
     */
    public void loadTableMAJ() {
        if (AppLocal.table != null) {
            button_plan_update.setText("Table \n " + AppLocal.table.getNumber());
        }
    }

    /**
     * Sets up a new delivery once the delivery-client panel has set AppLocal.demandeLivraison. It
     * loads the delivery people, customer, address, last order and turnover, switches to the
     * delivery type and panel, and then asks for the travel time in the background.
     */
    public void loadLV() {

        if (AppLocal.demandeLivraison) {

            try {
                listLivreurs = dlSales.getLivreurs();

                customer = dlCustomers.getCustomersID(AppLocal.Client_ID);
                address = dlCustomers.getAddressID(AppLocal.Address_ID);

                // The last order's lines are loaded separately so that loadLastOrder can copy
                // them.
                lastOrder = dlSales.loadTicketCustomer(customer.getId());
                 if (lastOrder != null) {
                    lastOrder.setLines(dlSales.loadLines(lastOrder.getId()));
                }                

                double caCustomer = dlSales.getCAByCustomer(customer.getId());
                btn_ca.setText("CA : " + Formats.CURRENCY.formatValue(caCustomer));
                if (lastOrder != null) {
                    btn_lastOrder.setWrapText(true);
                    btn_lastOrder.setText("dernière \n" + "commande\n" + dateFormatter.format(lastOrder.getDate()));
                } else {
                    btn_lastOrder.setWrapText(true);
                    btn_lastOrder.setText("dernière\n" + "commande");
                }

                categories = dlSales.getRootCategories();
                typeOrder = "En Livraison";

                // The delivery discount is applied only to a ticket without a discount, so a
                // discount already set by hand is kept.
                if (ticket.getDiscount() == 0) {
                    addDiscountLv();
                    loadPanier();
                }

                loadCategories();

            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);

            }

            // Without an address, lat and lon keep their previous values.
            if (address != null) {
                lat = address.getLat();
            lon = address.getLon();
            }           

            // Shrinks the total block to the next button and the total.
            loadPaneGridTotalLVMAJ();

            gridPane.getChildren().clear();
            gridPane.add(button_livraison, 0, 0);

            // Button text: phone, name and street on separate lines, then zip code and city.
            if (customer != null && address != null) {
                btn_address_client.setText(customer.getPhone() + "\n"
                                + customer.getName() + "\n"
                                + address.getAddress() + "\n"
                                + address.getZipCode() + " "
                                + address.getCity());
            }

            // Every other order-type button is switched to the plain style and the delivery button
            // to the selected one. The contains checks keep a class from being added twice.
            if (button_sp.getStyleClass().contains("type_order_selected")) {
                button_sp.getStyleClass().remove("type_order_selected");
            }

            if (!button_sp.getStyleClass().contains("type_order")) {
                button_sp.getStyleClass().add("type_order");
            }

            if (button_emp.getStyleClass().contains("type_order_selected")) {
                button_emp.getStyleClass().remove("type_order_selected");
            }
            if (!button_emp.getStyleClass().contains("type_order")) {
                button_emp.getStyleClass().add("type_order");
            }
            
            if (button_bar.getStyleClass().contains("type_order_selected")) {
                button_bar.getStyleClass().remove("type_order_selected");
            }
            if (!button_bar.getStyleClass().contains("type_order")) {
                button_bar.getStyleClass().add("type_order");
            }
            
            if (button_terasse.getStyleClass().contains("type_order_selected")) {
                button_terasse.getStyleClass().remove("type_order_selected");
            }
            if (!button_terasse.getStyleClass().contains("type_order")) {
                button_terasse.getStyleClass().add("type_order");
            }
            
            if (button_happy.getStyleClass().contains("type_order_selected")) {
                button_happy.getStyleClass().remove("type_order_selected");
            }
            if (!button_happy.getStyleClass().contains("type_order")) {
                button_happy.getStyleClass().add("type_order");
            }

            if (button_lv.getStyleClass().contains("type_order")) {
                button_lv.getStyleClass().remove("type_order");
            }

            if (!button_lv.getStyleClass().contains("type_order_selected")) {
                button_lv.getStyleClass().add("type_order_selected");
            }
            // Cleared first so that a duration from a previous customer does not stay visible
            // while the new one loads.
            btn_trajet.setText("");

            // The route service makes a network call, so it runs on a plain thread.
            new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                                String duration = null;
                                                                try {
                                                                // Needs a non-empty customer address, a configured
                                                                // restaurant address and restaurant coordinates
                                                                // stored as non-empty strings.
                                                                if ( address != null && address.getAddress() != null && !address.getAddress().isEmpty()  && AppLocal.addressResto != null) {
                                                                    if (AppLocal.lat != null && !AppLocal.lat.equals("") && AppLocal.lon != null && !AppLocal.lon.equals("")) {
                                                                        // A coordinate string that is not a number throws
                                                                        // NumberFormatException. The catch below swallows it
                                                                        // and leaves duration null, so no time is shown.
                                                                        duration = client.duration(Double.parseDouble(AppLocal.lat), Double.parseDouble(AppLocal.lon), address.getLat(), address.getLon());
                                                                    }
                                                                }
                                                                } catch (NumberFormatException e) {
                                                                
                                                                }
                                                        final String trajet = duration;
                                                        // Labels may only change on the JavaFX thread. A
                                                        // null or "error" result leaves the button empty.
                                                        Platform.runLater(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (trajet != null && !"error".equals(trajet)) {
                                                                    btn_trajet.setText("Trajet " + trajet);
                                                                }

                                                            }
                                                        });
                                                    }
                                                }).start();
                       
        }
    }

    /**
     * Opens a pending ticket for editing, taken from AppLocal.ticket. Each line's quantity, price,
     * discount and discount label are copied into its "old" fields, so the state before editing
     * stays available.
     */
    public void loadTicketMAJ() {
        ticket = AppLocal.ticket;

        for (TicketLineInfo line : ticket.getLines()) {
            line.setOldMultiply(line.getMultiply());
            line.setOldPrice(line.getPrice());
            line.setOldDiscount(line.getValueDiscount());
            line.setOldLabelDiscount(line.getLabelDiscount());
        }
        // A table chosen on the plan (AppLocal.table) takes precedence over the ticket's own
        // table; with neither, the default label is shown again.
        if (ticket.getTable() != null && AppLocal.table == null) {
            button_plan_update.setText("Table \n " + ticket.getTable().getNumber());
        }

        if (ticket.getTable() == null && AppLocal.table == null) {
            button_plan_update.setText(" Plan \n Table");
        }

        if (ticket.getCustomer() != null) {
            btn_customer_update.setText(ticket.getCustomer().getName());
        } else {
            btn_customer_update.setText("Séléctionner client");
        }

        Toolkit.getDefaultToolkit().getScreenSize();
        loadPaneGridTotalLVMAJ();
        gridPane.getChildren().clear();
        // Shows the edit panel in place of the sales buttons.
        gridPane.add(button_update, 0, 0);
        loadPanier();

    }

    /**
     * Opens a delivery ticket (AppLocal.ticketLV) for editing. Its lines are snapshotted like in
     * loadTicketMAJ; then the delivery people, customer, address, turnover and travel time are
     * loaded, and the delivery edit panel is shown. The ticket must carry a customer.
     */
    public void loadTicketMAJLV() {
        ticket = AppLocal.ticketLV;

        for (TicketLineInfo line : ticket.getLines()) {
            line.setOldMultiply(line.getMultiply());
            line.setOldPrice(line.getPrice());
            line.setOldDiscount(line.getValueDiscount());
            line.setOldLabelDiscount(line.getLabelDiscount());

        }

        try {
            listLivreurs = dlSales.getLivreurs();

            customer = dlCustomers.getCustomersID(ticket.getCustomer().getId());
            address = dlCustomers.getAddressID(ticket.getAddress());

            double caCustomer = dlSales.getCAByCustomer(customer.getId());
            btn_calv.setText("CA : " + Formats.CURRENCY.formatValue(caCustomer));
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);

        }

        // From here on the ticket's address is required: its coordinates, text and zip code are
        // read directly.
        lat = address.getLat();
        lon = address.getLon();
        String duration = null;
        // Unlike loadLV, the travel time is requested on the JavaFX thread before the labels are
        // set.
        if (address.getAddress() != null && !address.getAddress().isEmpty() && AppLocal.addressResto != null
                && AppLocal.lat != null && !AppLocal.lat.equals("") && AppLocal.lon != null && !AppLocal.lon.equals("")) {
            try {
                duration = client.duration(Double.parseDouble(AppLocal.lat), Double.parseDouble(AppLocal.lon), address.getLat(), address.getLon());
            } catch (NumberFormatException e) {
            }
        }
        btn_address_clientlv.setText(customer.getName() + "\n"
                + address.getAddress() + "\n"
                + address.getZipCode() + " "
                + address.getCity());

        if (duration != null && !"error".equals(duration)) {
            btn_trajetlv.setText("Trajet " + duration);
        }

        // Only the sit-in, take-away and delivery buttons are restyled here.
        if (button_sp.getStyleClass().contains("type_order_selected")) {
            button_sp.getStyleClass().remove("type_order_selected");
        }

        if (!button_sp.getStyleClass().contains("type_order")) {
            button_sp.getStyleClass().add("type_order");
        }

        if (button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().remove("type_order_selected");
        }
        if (!button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().add("type_order");
        }

        if (button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().remove("type_order");
        }

        if (!button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().add("type_order_selected");
        }

        loadPaneGridTotalLVMAJ();
        gridPane.getChildren().clear();
        gridPane.add(button_updateLV, 0, 0);
        loadPanier();

    }

    /**
     * Opens the options pop-up for an existing ticket line and applies the result.
     *
     * @param newValue
     * @throws com.telvozo.basic.BasicException
     */
    public void openModalEdition(HBoxCell newValue) throws BasicException {
        double qtt = 0;
        try {
            // Edits an existing line in the full-screen options pop-up. The working lists are
            // reset first and later filled from the pop-up's result.
            listChoiceSupplement = new ArrayList<>();
            listChoiceIngredient = new ArrayList<>();
            String fxmlFile = "/fxml/popUp_options.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));

            Parent rootNode = loader.load();
            popUpOptionController controller = loader.getController();

            // The pop-up is 90% of the screen wide and the screen height minus 100 px tall, placed
            // at 5% from the left and 70 px from the top.
            Scene scenePop = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth() * 0.90,
                    AppVarUtils.getScreenDimension().getHeight() - 100);
            scenePop.getStylesheets().add("/styles/styles.css");
            Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setX(AppVarUtils.getScreenDimension().getWidth() * 0.05);
            modalStage.setY(70);
            modalStage.setScene(scenePop);
            modalStage.initOwner(this.scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);

            //old data
            List<ItemOrderInfo> ingredientsOld = new ArrayList<>();
            // Shallow copy of the ingredient list as it was before editing.
            ingredientsOld.addAll(newValue.getLine().getListIngredients());

            List<OptionItemOrder> optionsOld = new ArrayList<>();

            // The line's own supplement list is handed to the pop-up, and the counts of returned
            // options may be changed below. Copying each option keeps the pre-edit values for
            // existOption and for the units added in one-unit mode.
            for (OptionItemOrder supplement : newValue.getLine().getListSupplements()) {
                OptionItemOrder supplementTmp = new OptionItemOrder(supplement.getIdCarte(), supplement.getIdProduct(), supplement.getSupplement(), supplement.getNameSupplement(), supplement.getNameProduct(), supplement.getNameCarte(), supplement.getNumberOption(), supplement.getIsBold(), supplement.getPrice(), supplement.getIndex_carte(), supplement.getNumber_free(), supplement.isSeparate(), supplement.getWeight(), supplement.isMultiple());
                optionsOld.add(supplementTmp);
            }

            // Menu products before editing; they are reused for the units added in one-unit mode.
            List<ProductTicket> productsOld = new ArrayList<>();
            productsOld.addAll(newValue.getLine().getListProducts());

            // Copy of the ticket lines handed to the pop-up.
            List<TicketLineInfo> listToSend = new ArrayList<>();
            listToSend.addAll(ticket.getLines());

            dlSales.getProductInfoById(newValue.getLine().getProductID());
            double multiply = newValue.getLine().getMultiply();
            // Besides the line's own values, the pop-up receives the line's index, the ticket's
            // global discount and type, and the user's discount permission.
            controller.init(multiply, newValue.getLine().getProductID(), newValue.getLine().getPrice()
                    , newValue.getLine().getNameProduct(), modalStage, m_App,
                    AppVarUtils.getScreenDimension().getWidth() * 0.9,
                    newValue.getLine().getListSupplements(),
                    newValue.getLine().getListIngredients(),
                    newValue.getLine().getListProducts(),
                    newValue.getLine().getValueDiscount(),
                    newValue.getLine().getNote(),
                    newValue.getLine().getLabelDiscount(),
                    newValue.getLine().getSizeProduct(),
                    newValue.getLine().getName_sizeProduct(),
                    listToSend, ticket.getDiscount(), ticket.getTypeDiscount(), displyCustomer, typeDisplay,
                    newValue.getIndex(), has_discount_permission);

            modalStage.show();

            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(
                    new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event
                ) {
                    AppLocal.listPopUp.remove(modalStage);
                    // Result layout: [0] ingredients, [1] supplements, [2] quantity, [3] unit
                    // price, [4] menu products, [5] discount, [6] note, [7] confirmed, [8]
                    // discount label.
                    Object[] result = controller.getResult();

                    if ((boolean) result[7]) {
                        listChoiceIngredient = (List<ItemOrderInfo>) result[0];
                        listChoiceSupplement = (List<OptionItemOrder>) result[1];
                        double quantity = (double) result[2];
                        double price = (double) result[3];
                        listProducts = (List<ProductTicket>) result[4];
                        double discount = (double) result[5];
                        String note = (String) result[6];
                        String labelDiscount = (String) result[8];

                        newValue.getLine().setPrice(price);
                        newValue.getLine().setNote(note);
                        newValue.getLine().setDiscount(discount);
                        newValue.getLine().setLabelDiscount(labelDiscount);

                        // The returned supplements are sorted into three lists: options that stay
                        // on the edited line (optionsOldMultiple), multiple-choice options that
                        // become extra lines (optionsMultiple), and non-multiple options copied
                        // onto every extra line (optionsNoMultiple).
                        List<OptionItemOrder> optionsMultiple = new ArrayList<>();
                        List<OptionItemOrder> optionsNoMultiple = new ArrayList<>();
                        List<OptionItemOrder> optionsOldMultiple = new ArrayList<>();
                        for (OptionItemOrder optionItemOrder : listChoiceSupplement) {
                            // An option counts as unchanged only when an old option has the same
                            // card, product, supplement and count.
                            if (!existOption(optionsOld, optionItemOrder)) {
                                if (optionItemOrder.isMultiple()) {
                                    // A multiple option that was already on the line, now returned
                                    // with a count above 1, is split: one unit stays on the line
                                    // and the rest goes into a copy. Example: old X×1 and returned
                                    // X×3 give X×1 on the line plus a copy X×2, which later makes
                                    // two extra lines.
                                    if (existAtListOneOption(optionsOld, optionItemOrder) && optionItemOrder.getNumberOption() > 1) {

                                        OptionItemOrder supplementTmp = new OptionItemOrder(optionItemOrder.getIdCarte(), optionItemOrder.getIdProduct(), optionItemOrder.getSupplement(), optionItemOrder.getNameSupplement(), optionItemOrder.getNameProduct(), optionItemOrder.getNameCarte(), optionItemOrder.getNumberOption() - 1, optionItemOrder.getIsBold(), optionItemOrder.getPrice(), optionItemOrder.getIndex_carte(), optionItemOrder.getNumber_free(), optionItemOrder.isSeparate(), optionItemOrder.getWeight(), optionItemOrder.isMultiple());
                                        optionsMultiple.add(supplementTmp);
                                        optionItemOrder.setNumberOption(1);
                                        optionsOldMultiple.add(optionItemOrder);
                                    } else {

                                        // A multiple option new to the line, or returned with
                                        // count 1 after having another count, goes whole to the
                                        // extra lines.
                                        optionsMultiple.add(optionItemOrder);
                                    }
                                } else {
                                    // A new or changed non-multiple option stays on the line.
                                    optionsOldMultiple.add(optionItemOrder);
                                }

                            } else {
                                // An unchanged multiple option stays on the line with count 1.
                                if (optionItemOrder.isMultiple()) {
                                    optionItemOrder.setNumberOption(1);
                                }
                                optionsOldMultiple.add(optionItemOrder);
                            }
                             // Each non-multiple option, old or new, is also carried by every
                             // extra line.
                             if (!optionItemOrder.isMultiple()) {
                            optionsNoMultiple.add(optionItemOrder);
                        }

                        }

                        // When the line would keep no multiple option, the first extra one moves
                        // onto it instead. Example: no multiple option before and X and Y picked
                        // now: X stays on the line and only Y makes an extra line.
                        int foundMultiple = -1;
                        for (OptionItemOrder optionItemOrder : optionsOldMultiple) {
                            if (optionItemOrder.isMultiple()) {
                                foundMultiple = 1;
                            }

                        }
                        if (foundMultiple == -1 && optionsMultiple.size() > 0) {
                            optionsOldMultiple.add(optionsMultiple.get(0));
                            optionsMultiple.remove(0);
                        }

                      
                        
                        if (m_App.getProperties().getProperty("deactive.quantity") != null
                                    &&  "yes".equals(m_App.getProperties().getProperty("deactive.quantity"))) {

                            if (listChoiceIngredient.size() == 0 && listChoiceSupplement.size() == 0 && listProducts.size() == 0) {
                                newValue.getLine().setMultiply(quantity);

                            } else { 
                                newValue.getLine().setMultiply(1);
                                
                                try{
                                    ProductInfoExt prod = dlSales.getProductInfoById(newValue.getLine().getProductID());
                                    addTicketLine(prod, quantity - 1, price, ingredientsOld, optionsOld,
                                            newValue.getLine().isMenu(), productsOld,
                                            newValue.getLine().getSizeProduct(),
                                            newValue.getLine().getName_sizeProduct(),
                                            discount, note, labelDiscount);
                                    
                                }catch (BasicException ex) {
                                LogToFile.log("sever", null,ex);
                                }
                            }

                        } else {
                            // In normal mode the returned quantity simply replaces the old one.
                            newValue.getLine().setMultiply(quantity);
                        }
                        // The line takes the returned ingredients and menu products.
                        newValue.getLine().setListIngredients(listChoiceIngredient);
                        newValue.getLine().setListProducts(listProducts);
                        
                            // The line keeps the options sorted onto it above.
                            newValue.getLine().setListSupplements(optionsOldMultiple);
                        
                        
                        // Each multiple option with a count n above 1 adds n lines, each holding
                        // one copy of it plus the non-multiple options; a count of 1 adds one
                        // line. The extra lines take the edited line's quantity, price,
                        // ingredients, menu products, size, discount and note as updated above.
                        // Example: Y×2 adds two lines, each with Y×1.
                        if (optionsMultiple.size() > 0) {
                            for (OptionItemOrder optionMultiple : optionsMultiple) {
                                if (optionMultiple.getNumberOption() > 1) {
                                    for (int i = 0; i < optionMultiple.getNumberOption(); i++) {
                                        List<OptionItemOrder> optionToAdd = new ArrayList<>();

                                        optionToAdd.addAll(optionsNoMultiple);
                                        OptionItemOrder supplementMulltiple = new OptionItemOrder(optionMultiple.getIdCarte(), optionMultiple.getIdProduct(), optionMultiple.getSupplement(), optionMultiple.getNameSupplement(), optionMultiple.getNameProduct(), optionMultiple.getNameCarte(), 1, optionMultiple.getIsBold(), optionMultiple.getPrice(), optionMultiple.getIndex_carte(), optionMultiple.getNumber_free(), optionMultiple.isSeparate(), optionMultiple.getWeight(), optionMultiple.isMultiple());

                                        optionToAdd.add(supplementMulltiple);
                                        
                                        try{
                                        ProductInfoExt prod = dlSales.getProductInfoById(newValue.getLine().getProductID());
                                        addTicketLine(prod, newValue.getLine().getMultiply(), newValue.getLine().getPrice(),
                                                newValue.getLine().getListIngredients(), optionToAdd,
                                                newValue.getLine().isMenu(), newValue.getLine().getListProducts(),
                                                newValue.getLine().getSizeProduct(),
                                                newValue.getLine().getName_sizeProduct(),
                                                 newValue.getLine().getDiscount(),
                                                newValue.getLine().getNote(),
                                                newValue.getLine().getLabelDiscount());
                                        
                                        }catch (BasicException ex) {
                                LogToFile.log("sever", null,ex);
                                }

                                    }

                                } else {
                                    List<OptionItemOrder> optionToAdd = new ArrayList<>();

                                    optionToAdd.addAll(optionsNoMultiple);
                                    optionToAdd.add(optionMultiple);

                                    
                                    try{
                                     ProductInfoExt prod = dlSales.getProductInfoById(newValue.getLine().getProductID());
                                        addTicketLine(prod, newValue.getLine().getMultiply(), newValue.getLine().getPrice(),
                                                newValue.getLine().getListIngredients(), optionToAdd,
                                                newValue.getLine().isMenu(), newValue.getLine().getListProducts(),
                                                newValue.getLine().getSizeProduct(),
                                                newValue.getLine().getName_sizeProduct(),
                                                 newValue.getLine().getDiscount(),
                                                newValue.getLine().getNote(),
                                                newValue.getLine().getLabelDiscount());
                                    }catch (BasicException ex) {
                                LogToFile.log("sever", null,ex);
                                }
                                }
                            }

                        }
                        // The extra lines were appended to the end of the ticket. The edited line
                        // is written back at its own index, then the basket is redrawn.
                        ticket.setLine(newValue.getIndex(), newValue.getLine());
                        loadPanier();
                    }

                }
            }
            );

        } catch (IOException ex) {
            LogToFile.log("sever", null,ex);
        }
    }

    /**
     * Checks whether the option exists in the list with the same number of options.
     *
     * @param options
     * @param option
     * @return
     */
    public boolean existOption(List<OptionItemOrder> options, OptionItemOrder option) {
        // Scans the whole list without stopping; an empty list gives false.
        boolean found = false;

        for (OptionItemOrder optionTmp : options) {
            if (option.getIdCarte() == optionTmp.getIdCarte() && option.getIdProduct() == optionTmp.getIdProduct()
                    && option.getSupplement() == optionTmp.getSupplement() && option.getNumberOption() == optionTmp.getNumberOption()) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Checks whether the option exists in the list, whatever its number of options.
     *
     * @param options
     * @param option
     * @return
     */
    public boolean existAtListOneOption(List<OptionItemOrder> options, OptionItemOrder option) {
        // Like existOption, but the count is ignored, so X×1 and X×3 match here.
        boolean found = false;

        for (OptionItemOrder optionTmp : options) {
            if (option.getIdCarte() == optionTmp.getIdCarte() && option.getIdProduct() == optionTmp.getIdProduct()
                    && option.getSupplement() == optionTmp.getSupplement()) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Load categories.
     */
    @SuppressWarnings("ConvertToTryWithResources")
    public void loadCategories() {

        // Retail screens give the category buttons 60% of the width, other licences 48%. Example
        // on a 1920 px screen: 1152 / 4 = 288 px per retail button, and 921 / 4 = 230 px
        // otherwise.
        if (AppLocal.licence.equals("venteDetail")) {
            widthCategory = ((int) (AppVarUtils.getScreenDimension().getWidth() * 0.60) / numberColumnCategory);

        } else {
            widthCategory = ((int) (AppVarUtils.getScreenDimension().getWidth() * 0.48) / numberColumnCategory);

        }
        // Example on a 1080 px screen: 432 / 4 = 108 px per row.
        heightCategory = (int) (AppVarUtils.getScreenDimension().getHeight() * 0.40) / numberRowCategory;
        supportCategory = numberColumnCategory * numberRowCategory;
        // add categories
        int sizeCategory = categories.size() + 1;
        // Rebuilding starts from empty panes and an empty map. The product grid is cleared too, so
        // products reappear only after a category is clicked.
        pane_categories.getChildren().clear();
        pane_product.getChildren().clear();
        btnsCategory.clear();
        itemsSize = categories.size();
        // sizeCategory counts the categories plus the "Produit Divers" button, and
        // numberPageCategoryTmp is the page count before one cell per page is added for
        // navigation. Example: 20 categories and a role other than "2" give 21 and 2 pages, then
        // 22 with the new-category button and 24 with two navigation cells, so ceil(24 / 16) = 2
        // pages.
        int numberPageCategoryTmp = (int) Math.ceil((double) sizeCategory / supportCategory);
        if (!"2".equals(m_App.getAppUserView().getUser().getRole())) {
            sizeCategory += 1;
        }
        // bouton next - previous
        sizeCategory += numberPageCategoryTmp;
        numberPageCategory = (int) Math.ceil((double) sizeCategory / supportCategory);

        panesCategory = new GridPane[numberPageCategory];
        // The cursor starts on the first cell of the first page; nextStep_Category moves it after
        // each button.
        indexCategory = 0;
        rowCategory = 0;
        columnCategory = 0;
        for (int i = 0; i < numberPageCategory; i++) {
            panesCategory[i] = new GridPane();
            panesCategory[i].setHgap(5);
            panesCategory[i].setVgap(5);
        }
        for (CategoryInfo category : categories) {
            Button btnCategory = new Button(category.getName());

            btnCategory.setPrefWidth(widthCategory);
            btnCategory.setPrefHeight(heightCategory);
            btnCategory.setWrapText(true);
            // Orange when the category has no colour.
            String color_hex = "#f5a623";
            if (category.getColor() != null) {

                color_hex = ColorUtils.getColor(category.getColor());

            }

            btnCategory.setStyle(
                    "-fx-background-color: " + color_hex + ";");

            if (showImageCategoy) {

                // Images are looked up under images/catagories/. A missing file leaves the button
                // without an image.
                if (category.getPath() != null) {
                    File image = m_FilerUtils.getFileFullPath("images/catagories/" + category.getPath());
                    if (image.exists()) {
                        Image imageFX = new Image(image.toURI().toString(), 30, 30, false, false);
                        btnCategory.setGraphic(new ImageView(imageFX));
                    }
                }

            }

            // Registers the button so that later clicks and reloadCategories can restyle it.
            btnsCategory.put(category.getID(), new ButtonCategory(btnCategory, color_hex));

            btnCategory.setOnAction(
                    new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // In edit mode a click edits the category instead of showing its products.
                    if (mode_edition) {
                        loadEditCategory(category);
                    } else {

                        try {
                            // currentCategory is set before loading, so later reloads redraw this
                            // category.
                            currentCategory = category;
                            loadProduct(category.getID());
                            // Every category button gets back its own colour, then the clicked one
                            // turns blue.
                            btnsCategory.values().forEach((btn) -> {
                                btn.getBouton().setStyle(
                                        "-fx-background-color: "+btn.getColor()+ ";");
                            });
                            btnCategory.setStyle(
                                    "-fx-background-color: #6597d1;");

                        } catch (BasicException ex) {
                            LogToFile.log("sever", null,ex);
                        }

                    }

                }
            }
            );
            
            panesCategory[indexCategory].add(btnCategory, columnCategory, rowCategory);
            nextStep_Category(sizeCategory);

        }

        // Users whose role is not "2" also get a button to create a category, placed right after
        // the last category.
        if (!"2".equals(m_App.getAppUserView().getUser().getRole())) {
            Button newCategory = new Button();
            newCategory.setWrapText(true);
            newCategory.setText("Nouvelle Catégorie");
            newCategory.setPrefWidth(widthCategory);
            newCategory.setPrefHeight(heightCategory);
            newCategory.getStyleClass()
                    .add("bg-turquoise");

            panesCategory[indexCategory].add(newCategory, columnCategory, rowCategory);

            nextStep_Category(sizeCategory);

            newCategory.setOnAction(
                    new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    loadNewCategory();
                }
            }
            );

        }

        // EXTRA BOUTTON
        //ADD product divers
        Button btnDivers = new Button("Produit Divers");
        // Button for a one-off product that is not taken from the catalog. Its pop-up returns a
        // name, price, quantity and tax.
        btnDivers.setPrefWidth(widthCategory);
        btnDivers.setPrefHeight(heightCategory);
        btnDivers.getStyleClass()
                .add("btn-divers");
        panesCategory[indexCategory].add(btnDivers, columnCategory, rowCategory);
        nextStep_Category(sizeCategory);
        btnDivers.setOnAction(
                new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                try {
                    String fxmlFile = "/fxml/popUp_Divers.fxml";
                    FXMLLoader loader;

                    loader = new FXMLLoader(getClass().getResource(fxmlFile));

                    Parent rootNode = loader.load();
                    diversController controller = loader.getController();
                    Scene scenePop = new Scene(rootNode, 500, 350);
                    scenePop.getStylesheets().add("/styles/styles.css");
                    Stage modalStage = new Stage();
                    modalStage.setResizable(false);

                    modalStage.setScene(scenePop);
                    modalStage.initOwner(scene.getWindow());
                    modalStage.initModality(Modality.APPLICATION_MODAL);
                    modalStage.initStyle(StageStyle.UTILITY);
                    modalStage.setAlwaysOnTop(true);
                    // The pop-up is offered the configured taxes and the categories.
                    List<TaxInfo> taxes = dlSales.getTax();

                    controller.init(modalStage, taxes, categories);

                    AppLocal.listPopUp.add(modalStage);
                    modalStage.show();

                    modalStage.setOnHidden(
                            new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event
                        ) {
                            AppLocal.listPopUp.remove(modalStage);
                            // Result layout: [0] tax, [1] price, [2] name, [3] quantity, [4]
                            // confirmed.
                            Object[] result = controller.getResult();
                            TaxInfo taxe = (TaxInfo) result[0];
                            double priceProduct = (double) result[1];
                            double quantity = (double) result[3];
                            String nameProdut = (String) result[2];
                            if ((boolean) result[4]) {
                                listChoiceSupplement = new ArrayList<>();
                                listChoiceIngredient = new ArrayList<>();
                                listProducts = new ArrayList<>();
                                // The line is built from the typed values with empty option lists
                                // and added directly, without the line merging done by
                                // buttonTransition.
                                TicketLineInfo line = new TicketLineInfo(nameProdut, quantity, priceProduct, taxe, taxe.getRate(), true, listChoiceIngredient, listChoiceSupplement, listProducts);

                                ticket.addLine(line);
                                loadPanier();
                            }

                        }
                    }
                    );
                } catch (IOException | BasicException ex) {
                    LogToFile.log("sever", null,ex);
                }

            }
        }
        );

        // fill the rest of the page with empty buttons
        if (indexCategory < numberPageCategory) {

            // Fills the rest of the current page with blank buttons so the grid keeps its shape.
            while (rowCategory < numberRowCategory && columnCategory < numberColumnCategory) {

                Button btnProduct = new Button();

                btnProduct.setPrefWidth(widthCategory);
                btnProduct.setPrefHeight(heightCategory);
                btnProduct.getStyleClass()
                        .add("btn_product_empty");
                panesCategory[indexCategory].add(btnProduct, columnCategory, rowCategory);

                if (columnCategory < (numberColumnCategory - 1)) {

                    columnCategory++;
                    // On a grid with more items than one page holds, the last cell of the page
                    // gets the navigation buttons.
                    if (columnCategory == (numberColumnCategory - 1) && rowCategory == (numberRowCategory - 1)) {
                        if (sizeCategory > supportCategory) {

                            addBtnNextPreviousCatgory();
                            columnCategory++;

                        }

                    }
                } else {

                    rowCategory++;
                    columnCategory = 0;
                }

            }
        }
        // The grid opens on its first page.
        pageCategory = 0;
        pane_categories.add(panesCategory[pageCategory], 0, 0);

    }

    // buton products
    public void loadProduct(int idCategory) throws BasicException {
        // Product buttons use 60% of the screen width and 40% of its height, over 5 × 5 cells.
        // Example on 1920 × 1080: 230 × 86 px.
        widthProduct = (int)((AppVarUtils.getScreenDimension().getWidth()*0.6)/numberColumnProduct);
        heightProduct = (int)((AppVarUtils.getScreenDimension().getHeight()*0.4)/numberRowProduct);
        supportProduct = numberColumnProduct * numberRowProduct;
        pane_product.getChildren().clear();
        List<ProductInfoExt> products = new ArrayList<>();


        // Retail shows the whole category. Other licences filter the catalog by the code of the
        // order type, with "sp" for unknown types.
        if(AppLocal.isVersionRetailSale()){
             products = dlSales.getProductCatalog(idCategory);

            }else{

            switch (this.typeOrder) {
                case "Sur Place":
                   products = dlSales.getProductCatalogType(idCategory,"sp");
                    break;
                case "A Emporter":

                    products = dlSales.getProductCatalogType(idCategory,"emp");
                    break;
                case "En Livraison":
                    products = dlSales.getProductCatalogType(idCategory,"lv");
                    break;
                case "BAR":
                    products = dlSales.getProductCatalogType(idCategory,"bar");
                    break;
                case "Terasse":
                    products = dlSales.getProductCatalogType(idCategory,"terasse");
                    break;
                    case "Happy Hour":
                        products = dlSales.getProductCatalogType(idCategory,"happy_hour");
                        break;
                default:
                    products = dlSales.getProductCatalogType(idCategory,"sp");
                    break;
            }




        }
        // One extra cell is counted for the "Nouveau Produit" button, which users whose role is
        // not "2" get.
        int sizeProducts = products.size();
        itemsSize = products.size();
        if(!"2".equals(m_App.getAppUserView().getUser().getRole())){
            sizeProducts++;
        }

        // Past 25 cells a page holds 24, one cell being kept for navigation. Example: 30 products
        // plus the new-product button make 31 > 25, so ceil(31 / 24) = 2 pages. A total of exactly
        // 25 cells fits on one page.
        numberPage = (int) Math.ceil((double)sizeProducts/(double)(sizeProducts > supportProduct ? supportProduct - 1 : supportProduct));

        panesProduct = new GridPane[numberPage];
        indexProduct = 0;
        row = 0;
        column = 0;
     
        for (int i=0;i<numberPage;i++) {

            panesProduct[i] = new GridPane();
            panesProduct[i].setHgap(5);
            panesProduct[i].setVgap(5);
        }

        for (ProductInfoExt product : products) {
            
            Button btnProduct = new Button();

            // Products with per-type prices get the current type's price written into their sell
            // price. This same object is later used for the line price, so the price shown on the
            // button and the price ordered agree.
            if(product.isDifferent_price()) {
                switch (this.typeOrder) {
                    case "Sur Place":
                        product.setPriceSell(product.getPrice_sp());
                        break;
                    case "A Emporter":

                        product.setPriceSell(product.getPrice_emp());
                        break;
                    case "En Livraison":
                        product.setPriceSell(product.getPrice_lv());
                        break;
                    case "BAR":
                        product.setPriceSell(product.getPrice_bar());
                        break;
                    case "Terasse":
                        product.setPriceSell(product.getPrice_terasse());
                        break;
                    case "Happy Hour":
                        product.setPriceSell(product.getPrice_happy_hour());
                        break;
                    default:
                        product.setPriceSell(product.getPrice_sp());
                        break;
                }
            }
            btnProduct.setPrefWidth(widthProduct);
            btnProduct.setPrefHeight(heightProduct);

            //set color btn when is set in bdd

            String color = "#f5a623";//default
            // Orange unless the product has a colour.
            if(product.getColor()!=null){
                color = ColorUtils.getColor(product.getColor());
            }
            btnProduct.setStyle("-fx-background-color: "+color+";");
            // The label sits in a grid used as the button graphic, so that a stock badge can take
            // 30% of its width.
            GridPane paneName = new GridPane();
            paneName.setPrefHeight(btnProduct.getPrefHeight());
            paneName.setPrefWidth(btnProduct.getPrefWidth());

            String name = product.getName()+"\n"+Formats.CURRENCY.formatValue(product.getPriceSell());
            Label nameProduct = new Label(name);
            nameProduct.setAlignment(Pos.CENTER);
            nameProduct.getStyleClass().add("text-white");
            nameProduct.setStyle("-fx-background-color: "+color+";");
            nameProduct.setWrapText(true); // permet de case à la ligne si le text depasse la largeur de la case

            nameProduct.setPrefHeight(paneName.getPrefHeight());
            // Stock is shown in retail mode when gestion.stock is missing or set to yes.
            if("venteDetail".equals(AppLocal.licence) && (m_App.getProperties().getProperty("gestion.stock") == null || "yes".equals(m_App.getProperties().getProperty("gestion.stock")))){
                Label m_labelStockQty = new Label(Formats.INT.formatValue(product.getQuantity()));
                m_labelStockQty.getStyleClass().add("m-badge-stock");

                m_labelStockQty.setPrefWidth(paneName.getPrefWidth() * 0.3);
                nameProduct.setPrefWidth(paneName.getPrefWidth() * 0.7);

                paneName.add(nameProduct,0,0);
                paneName.add(m_labelStockQty, 1, 0);
            }else{
                nameProduct.setPrefWidth(paneName.getPrefWidth());
                paneName.add(nameProduct,0,0);
            }
            btnProduct.setGraphic(paneName);
          
            btnProduct.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // Edit mode opens the product editor; otherwise the product goes to the order.
                    if(mode_edition){
                        loadEditProduct(product);
                    }else{
                        System.out.println("_____________________product " + product.getIngredients());
                        addProductToCommande(product);
                    }
                }
            });


            panesProduct[indexProduct].add(btnProduct, column, row);

            nextStep_Product(sizeProducts);
        }
       // add btn for new product

        if(!"2".equals(m_App.getAppUserView().getUser().getRole())){
            // Placed right after the last product.
            Button newProduct = new Button();
            newProduct.setWrapText(true);
            newProduct.setText("Nouveau Produit");
            newProduct.setPrefWidth(widthProduct);
            newProduct.setPrefHeight(heightProduct);
            newProduct.getStyleClass().add("bg-turquoise");

            panesProduct[indexProduct].add(newProduct, column, row);

            nextStep_Product(sizeProducts);

            newProduct.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    loadNewProduct();
                }
            });
        }

        //add empty button
        if(indexProduct < numberPage) {
            // Same blank filling and navigation placement as on the category grid.
            while (row < numberRowProduct && column < numberColumnProduct){
                Button btnProduct = new Button();
                btnProduct.setPrefWidth(widthProduct);
                btnProduct.setPrefHeight(heightProduct);
                btnProduct.getStyleClass().add("btn_product_empty");
                panesProduct[indexProduct].add(btnProduct,column,row);

                if(column < numberColumnProduct-1){
                    column ++;
                    if (column == numberColumnProduct-1 && row == numberRowProduct-1 && sizeProducts >supportProduct){
                        addBtnNextPrevious();
                        column ++;
                    }
                }else{
                    row ++;
                    column = 0;
                }
            }
        }

        // The grid opens on its first page.
        pageProduct = 0;
        pane_product.add(panesProduct[pageProduct],0,0);

    }


    /**
     * Retail adds the product at once, with the keypad or scale quantity and no options. Other
     * licences go through the size pop-up and then the options pop-up.
     */
    private void addProductToCommande(ProductInfoExt product){

        if("venteDetail".equals(AppLocal.licence)) {
           // non edition cas licence vent au detail
            listChoiceIngredient = new ArrayList<>();
            listChoiceSupplement = new ArrayList<>();
            listProducts  = new ArrayList<>();
            try {
                buttonTransition(product,getPorValue(product.getUnit()),product.getM_dPriceSell(),listChoiceIngredient,listChoiceSupplement,false,listProducts,null,null,0,null,null);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }

        } else {
            // pas en mode edition: pour tenir compte des tailles
             laodPopUpSizeProduct(product);
        }
    }
    /**
     * Creates a product from a pop-up and adds one unit of it to the ticket.
     */
    private void loadNewProduct(){
        try {
            String fxmlFile = "/fxml/popUp_newProduct.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            newProductController controller = (newProductController)loader.getController();
            Scene scenePop = new Scene(rootNode, 600, 350);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);

            modalStage.setAlwaysOnTop(true);

            List<TaxInfo> taxes = dlSales.getTax();

            controller.init(modalStage,taxes);

            modalStage.show();

            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    // Result layout: [0] name, [1] price, [2] quantity, [3] tax, [4] barcode, [5]
                    // confirmed. A quantity of 0 is stored as 1.
                    String nameProdut = (String) result[0];
                    double priceProduct = (Double) result[1];
                    double quantity = (Double) result[2];
                    if (quantity==0){
                        quantity=1;
                    }
                    TaxInfo taxe = (TaxInfo) result[3];
                    String barCode = (String) result[4];
                    boolean ajouter = (Boolean)result[5];


                    if(ajouter){
                        try {
                            // A product is created only while a category is selected, because the
                            // new product is filed under currentCategory.
                            if (currentCategory!=null){
                                ProductInfoExt productToAdd = new ProductInfoExt();
                                productToAdd.setName(nameProdut);
                                productToAdd.setCode(barCode);
                                // The product is made available for the current order type only;
                                // an unknown type sets none of the flags.
                                switch (typeOrder) {
                                    case "Sur Place":
                                        productToAdd.setSp(true);
                                        productToAdd.setEmp(false);
                                        productToAdd.setLv(false);
                                        productToAdd.setBar(false);
                                        productToAdd.setTerasse(false);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                    case "A Emporter":
                                        productToAdd.setEmp(true);
                                        productToAdd.setSp(false);
                                        productToAdd.setLv(false);
                                        productToAdd.setBar(false);
                                        productToAdd.setTerasse(false);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                    case "En Livraison":
                                        productToAdd.setEmp(false);
                                        productToAdd.setSp(false);
                                        productToAdd.setLv(true);
                                        productToAdd.setBar(false);
                                        productToAdd.setTerasse(false);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                    case "BAR":
                                        productToAdd.setEmp(false);
                                        productToAdd.setSp(false);
                                        productToAdd.setLv(false);
                                        productToAdd.setBar(true);
                                        productToAdd.setTerasse(false);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                    case "Terasse":
                                        productToAdd.setEmp(false);
                                        productToAdd.setSp(false);
                                        productToAdd.setLv(false);
                                        productToAdd.setBar(false);
                                        productToAdd.setTerasse(true);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                        case "Happy Hour":
                                            productToAdd.setEmp(false);
                                            productToAdd.setSp(false);
                                            productToAdd.setLv(false);
                                            productToAdd.setBar(false);
                                            productToAdd.setTerasse(false);
                                            productToAdd.setHappy_hour(true);
                                            break;
                                }

                                productToAdd.setTaxCategoryID(taxe.getId());
                                productToAdd.setCategoryid(currentCategory.getID());
                                productToAdd.setPriceSell(priceProduct);
                                // Placed after the items of the grid built last.
                                productToAdd.setOrder_item(itemsSize);
                                productToAdd.setQuantity(quantity);
                                // addProduct returns the stored product, and that object is the
                                // one put on the ticket.
                                ProductInfoExt productResult = dlSales.addProduct(productToAdd);
                                listChoiceIngredient  = new ArrayList<>();
                                listChoiceSupplement = new ArrayList<>();
                                listProducts = new ArrayList<>();
                                buttonTransition(productResult,1,productResult.getM_dPriceSell(),listChoiceIngredient,listChoiceSupplement,false,listProducts,null,null,0,null,null);
                                // Redraws the category so the new button appears.
                                loadProduct(currentCategory.getID());
                            }
                        } catch (BasicException | SQLException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                }
            });
        } catch (IOException | BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    // load option for products:
    public void loadPopOptions(ProductInfoExt product,double priceProduct,String sizeProduct,String name_sizeProduct) throws BasicException, IOException {


        // Opens the options pop-up for a product, with or without a chosen size. The working lists
        // are reset, then the product's supplements, ingredients and menu cards are loaded.
        listChoiceSupplement = new ArrayList<>();
        listChoiceIngredient = new ArrayList<>();
        listProducts = new ArrayList<>();
        List<SupplementProduct> options = dlSales.getSupplementsByProduct(product.getID());
        List<SupplementItemInfo> ingredients = dlSales.getIngredientsByProducts(product.getID());
        List<CarteOrderInfo> plats = dlSales.getCartesByItem(product.getID());
        System.out.println("____________________ingredients  "+ingredients);

        // A product with none of the three is added straight away, with the keypad or scale
        // quantity.
        if(options.size()<=0 && ingredients.size() <=0 && plats.size() <= 0){
            buttonTransition(product, getPorValue(product.getUnit()),priceProduct,listChoiceIngredient, listChoiceSupplement, product.isMenu(),listProducts,sizeProduct,name_sizeProduct,0,null,null);
        }else {
            String fxmlFile = "/fxml/popUp_options.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            popUpOptionController controller = (popUpOptionController)loader.getController();

            Scene scenePop = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth()*0.9, AppVarUtils.getScreenDimension().getHeight()-100);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.setX(AppVarUtils.getScreenDimension().getWidth()*0.05);
            modalStage.setY(70);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);

            modalStage.setAlwaysOnTop(true);

            // The pop-up gets a copy of the current lines and the index a new line would take,
            // which is the line count.
            List<TicketLineInfo> listToSend = new ArrayList<>();

            listToSend.addAll(ticket.getLines());

            controller.init(getPorValue(product.getUnit()),product.getID(),priceProduct,product.getName(),modalStage,m_App,AppVarUtils.getScreenDimension().getWidth()*0.9,listChoiceSupplement, listChoiceIngredient,listProducts,0,null,null,sizeProduct,name_sizeProduct,listToSend,ticket.getDiscount(),ticket.getTypeDiscount(),displyCustomer,typeDisplay,ticket.getLines().size(),has_discount_permission);

            AppLocal.listPopUp.add(modalStage);

            modalStage.show();
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();

                    // Same result layout as in openModalEdition: [0] ingredients, [1] supplements,
                    // [2] quantity, [3] price, [4] menu products, [5] discount, [6] note, [7]
                    // confirmed, [8] discount label.
                    boolean ajouter = (Boolean)result[7];

                    if(ajouter) {
                        listChoiceIngredient = (List<ItemOrderInfo>) result[0];
                        listChoiceSupplement  = (List<OptionItemOrder>) result[1];

                        double quantity = (Double) result[2];
                        double price = (Double)result[3];
                        listProducts = (List<ProductTicket>)result[4];
                        double discountVal = (Double)result[5];
                        String note = (String)result[6];
                        String  labelDiscount = (String)result[8];

                        // Multiple-choice options are split off so that each unit of them becomes
                        // its own line.
                        List<OptionItemOrder> optionNoMultiple = new ArrayList<>();
                        List<OptionItemOrder> optionsMultiple = new ArrayList<>();
                        for (OptionItemOrder optionItemOrder:listChoiceSupplement
                        ) {
                            if(optionItemOrder.isMultiple()){
                                optionsMultiple.add(optionItemOrder);
                            }else{
                                optionNoMultiple.add(optionItemOrder);
                            }
                        }
                        //traitement des options multiples:
                        if(optionsMultiple.size()>0){


                            for (OptionItemOrder optionMultiple:optionsMultiple
                                 ) {

                                // A count n above 1 gives n lines, each with one copy plus all
                                // non-multiple options; a count of 1 gives one line. Example: X×2
                                // and Y×1 as multiple options with Z non-multiple give three
                                // calls, [Z, X], [Z, X] and [Z, Y], each with the full quantity.
                                if(optionMultiple.getNumberOption() > 1){
                                    for (int i = 0; i< optionMultiple.getNumberOption(); i++){

                                        List<OptionItemOrder> optionToAdd = new ArrayList<>();
                                        optionToAdd.addAll(optionNoMultiple);
                                        OptionItemOrder supplementMulltiple = new OptionItemOrder(optionMultiple.getIdCarte(), optionMultiple.getIdProduct(), optionMultiple.getSupplement(), optionMultiple.getNameSupplement(), optionMultiple.getNameProduct(), optionMultiple.getNameCarte(), 1, optionMultiple.getIsBold(), optionMultiple.getPrice(), optionMultiple.getIndex_carte(), optionMultiple.getNumber_free(), optionMultiple.isSeparate(), optionMultiple.getWeight(),optionMultiple.isMultiple());
                                        optionToAdd.add(supplementMulltiple);

                                        try {
                                            buttonTransition(product,quantity, price, listChoiceIngredient, optionToAdd, product.isMenu(),listProducts,sizeProduct,name_sizeProduct,discountVal,note,labelDiscount);
                                        } catch (BasicException ex) {
                                            LogToFile.log("sever", null, ex);
                                        }
                                    }
                                }else{
                                    List<OptionItemOrder> optionToAdd = new ArrayList<>();
                                    optionToAdd.addAll(optionNoMultiple);
                                    optionToAdd.add(optionMultiple);

                                    try {
                                        buttonTransition(product,quantity, price, listChoiceIngredient, optionToAdd, product.isMenu(),listProducts,sizeProduct,name_sizeProduct,discountVal,note,labelDiscount);
                                    } catch (BasicException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }
                            }


                        }else{
                            // Without multiple options, one call adds everything.
                            try {
                                buttonTransition(product,quantity, price, listChoiceIngredient, listChoiceSupplement, product.isMenu(),listProducts,sizeProduct,name_sizeProduct,discountVal,note,labelDiscount);
                            } catch (BasicException ex) {
                                LogToFile.log("sever", null, ex);
                            }
                        }

                    }
                }
            });
        }

    }

    /**
     * Each add*Discount helper sets the type's configured percentage on the ticket. With no
     * configured value (0), the ticket's discount is left as it is.
     */
    private void addDiscountSp() {
        if(discountSp!=0) {
            ticket.setDiscount(discountSp);
            ticket.setTypeDiscount("pourcentage");
        }
    }
    private void addDiscountEmp() {
        if(discountEmp!=0) {
            ticket.setDiscount(discountEmp);
            ticket.setTypeDiscount("pourcentage");
        }
    }
    /**
     * Also used by loadLV when a delivery starts.
     */
    private void addDiscountLv() {
        if(discountLv!=0) {
            ticket.setDiscount(discountLv);
            ticket.setTypeDiscount("pourcentage");
        }
    }

    private void addDiscountBar() {
        if(discountBar!=0) {
            ticket.setDiscount(discountBar);
            ticket.setTypeDiscount("pourcentage");
        }
    }

    private void addDiscountTerasse() {
        if(discountTerasse!=0) {
            ticket.setDiscount(discountTerasse);
            ticket.setTypeDiscount("pourcentage");
        }
    }

    private void addDiscountHH() {
        if(discountHH!=0) {
            ticket.setDiscount(discountHH);
            ticket.setTypeDiscount("pourcentage");
        }
    }
    /**
     * Starts a new order. The user and the active cash come from the application, the chosen table
     * and the customer choice are reset, and the order type's automatic discount is applied.
     */
    public void initTicket() {

        ticket = new TicketInfo();
        ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
        ticket.setActiveCash(m_App.getActiveCashIndex());

        // on reinitialise la table et le client
        AppLocal.table = null;
        AppLocal.chooseCustomer =false;
        button_plan.setText("  Plan \n Table");
        btn_customer.setText("S\u00e9l\u00e9ctionner client");


        // A switch on a null string throws, and loadPaneCatalog sets typeOrder before the first
        // call. Types without a case get no discount.
        switch (typeOrder) {
            case "Sur Place":
                addDiscountSp();
                break;
            case "A Emporter":
                addDiscountEmp();
                break;
            case "En Livraison":
                addDiscountLv();
                break;
            case "BAR":
                addDiscountBar();
                break;
            case "Terasse":
                addDiscountTerasse();
                break;
            case "Happy Hour":
                addDiscountHH();
                break;
        }

    }

    protected void buttonTransition(ProductInfoExt prod, double quantity, double price, List<ItemOrderInfo> listIngredients, List<OptionItemOrder> listSupplements, Boolean menu, List<ProductTicket> listProducts, String sizeProduct, String name_sizeProduct, double discount, String note, String labelDiscount) throws BasicException {
        // Adds a product quantity either to a matching open line or as new lines, then resets the
        // weight and redraws the basket. index is the line to grow (-1 for none), and j is the
        // position in ticket.getLines(), counted for every line so that index can address the list
        // directly.
        int exist = 0;
        int index = -1;
        int j = 0;
        // One-unit mode (deactive.quantity = yes) grows only lines without ingredients,
        // supplements or menu products, and only when the new item has none either and the size
        // matches. The first qualifying line found ends the scan.
        if (((m_App.getProperties().getProperty("deactive.quantity") != null)
                && "yes".equals(m_App.getProperties().getProperty("deactive.quantity")))) {
            // only plain lines (no ingredients, supplements or products) are merged
            for (TicketLineInfo line : ticket.getLines()) {
                // Paid lines are skipped, but still counted in j.
                if (line.isPaid()) {
                    j++;
                    continue;
                }
                if (prod.getID() == line.getProductID()) {
                    exist = 1;
                }
                if (exist == 1 && line.getListIngredients().size() == 0 && line.getListIngredients().size() == listIngredients.size()
                        && line.getListSupplements().size() == 0 && line.getListSupplements().size() == listSupplements.size()
                        && line.getListProducts().size() == 0 && line.getListProducts().size() == listProducts.size() && Objects.equals(line.getSizeProduct(), sizeProduct)) {
                    index = j;
                    break;
                } else {
                    j++;
                }
            }
            // check if there are supplment or ingredient and add product in ticket if exist
            if (index == -1) {
                addTicketLine(prod, quantity, price, listIngredients, listSupplements,
                        menu, listProducts, sizeProduct, name_sizeProduct, discount, note, labelDiscount);
            } else {
                if (ticket.getLine(index).getProductID() != -1) {
                    dlSales.getProductInfoById(ticket.getLine(index).getProductID());
                }
                // Example: a line at 2 plus a quantity of 1 becomes 3.
                ticket.getLine(index).setMultiply(ticket.getLine(index).getMultiply() + quantity);
            }
        } else {
            // Normal mode looks at unpaid lines that are not separators, for the same product with
            // the same choices.
            for (TicketLineInfo line : ticket.getLines()) {
                if (!line.isPaid() && !line.isNext()) {
                    // check if exist product in ticket where same products ref
                    if (prod.getID() == line.getProductID()) {
                        // Pairwise matches are counted: ingredients by card, product and
                        // supplement; options also by count, and only when neither option is
                        // multiple; menu products by card, product and number.
                        int sameOption = 0;
                        int sameIngredient = 0;
                        int sameProduct = 0;
                        exist = 1;
                        for (ItemOrderInfo ingredientTicket : line.getListIngredients()) {
                            for (ItemOrderInfo ingredientNew : listIngredients) {
                                if (ingredientNew.getIdCarte() == ingredientTicket.getIdCarte()
                                        && ingredientTicket.getIdProduct() == ingredientNew.getIdProduct()
                                        && ingredientTicket.getSupplement() == ingredientNew.getSupplement()) {
                                    sameIngredient++;
                                }
                            }
                        }

                        for (OptionItemOrder optionTicket : line.getListSupplements()) {
                            for (OptionItemOrder optionNew : listSupplements) {
                                if (optionNew.getIdCarte() == optionTicket.getIdCarte() && optionTicket.getIdProduct() == optionNew.getIdProduct()
                                        && optionTicket.getSupplement() == optionNew.getSupplement()
                                        && optionTicket.getNumberOption() == optionNew.getNumberOption() && !optionTicket.isMultiple() && !optionNew.isMultiple()) {
                                    sameOption++;
                                }
                            }
                        }

                        for (ProductTicket product : line.getListProducts()) {
                            for (ProductTicket productNew : listProducts) {
                                if (product.getIdCarte() == productNew.getIdCarte() && product.getIdProduct() == productNew.getIdProduct()
                                        && product.getNumberProduct() == productNew.getNumberProduct()) {
                                    sameProduct++;
                                }
                            }
                        }
                        // The line matches when each count equals both list sizes. Example: line
                        // options A, B and new options B, A give 2 = 2 = 2.
                        if (sameOption == line.getListSupplements().size() && sameOption == listSupplements.size()
                                && sameIngredient == line.getListIngredients().size() && sameIngredient == listIngredients.size()
                                && sameProduct == line.getListProducts().size() && sameProduct == listProducts.size()) {
                            exist = 1;
                        } else {
                            exist = 0;
                        }
                        if (exist == 1 && line.getListIngredients().size() == listIngredients.size() && line.getListSupplements().size() == listSupplements.size()
                                && line.getListProducts().size() == listProducts.size() && Objects.equals(line.getSizeProduct(), sizeProduct)) {
                            // There is no break, so the last matching line wins.
                            index = j;
                        }
                    }
                }
                // Counted for every line so that index stays a position in the full list.
                j++;
            }
            // check if there are supplment or ingredient and add product in ticket if exist
            if (index != -1) {
                // If a separator line lies at or after the match, the new units are appended as a
                // new line, so they stay after the separator instead of growing an earlier line.
                boolean existNext = false;
                for (int k = index; k < ticket.getLines().size(); k++) {
                    if (ticket.getLine(k).isNext()) {
                        existNext = true;
                        break;

                    }
                }
                if (existNext) {
                    addTicketLine(prod, quantity, price, listIngredients, listSupplements,
                            menu, listProducts, sizeProduct, name_sizeProduct, discount, note, labelDiscount);
                } else {
                    if (ticket.getLine(index).getProductID() != -1) {
                        dlSales.getProductInfoById(ticket.getLine(index).getProductID());
                    }
                    ticket.getLine(index).setMultiply(ticket.getLine(index).getMultiply() + quantity);
                }
            } else {
                addTicketLine(prod, quantity, price, listIngredients, listSupplements,
                        menu, listProducts, sizeProduct, name_sizeProduct, discount, note, labelDiscount);
            }
        }
        // The weight has been used for this product, so the weight display returns to 0.00 Kg.
        weight = 0.00;
        promptButtonWeight();
        loadPanier();
    }

    /**
     * The exact text "0.00 Kg" is what getPorValue treats as no weight.
     */
    private void promptButtonWeight() {
        text_weight.setText("0.00 Kg");
    }

    public void loadPanier() {
        // Rebuilds the basket from the ticket. It sets each line's unit from its product ("piece"
        // when the product is unknown), creates a cell per line plus discount rows, shows the
        // total on screen and on the customer display, and clears the keypad.
        for (TicketLineInfo line : ticket.getLines()) {
            try {
                ProductInfoExt product = dlSales.getProductInfoById(line.getProductID());
                if (product != null) {
                    line.setUnitProduct(product.getUnit());
                } else {
                    line.setUnitProduct("piece");
                }
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }

        // Cells are 30% of the screen wide minus 30 px.
        double widthList = (AppVarUtils.getScreenDimension().getWidth() * 0.3) - 30;
        if (listView.getItems().isEmpty()) {
            listView.getItems().clear();
        }
        // The cell lists are emptied before rebuilding, so no row from the previous build stays.
        if (!m_listItems.isEmpty()) {
            m_listItems.clear();
        }

        if (!observableList.isEmpty()) {
            observableList.clear();
        }

        int index = 0;
        // A local flag re-read from deactive.quantity; it decides whether the cells show
        // quantities.
        boolean displayQuantity = true;
        if (((m_App.getProperties().getProperty("deactive.quantity") != null)
                && "yes".equals(m_App.getProperties().getProperty("deactive.quantity")))) {
            displayQuantity = false;
        }
        for (final TicketLineInfo line : ticket.getLines()) {
            // Each cell's delete button removes its line. Removing a separator line clears the
            // ticket's hasNext flag, so next() may add one again.
            final HBoxCell componentLine = new HBoxCell(line, index, displayQuantity, widthList);
            componentLine.getButton().setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    ticket.getLines().remove(line);
                    m_listItems.remove(componentLine);
                    observableList.remove(componentLine);
                    listView.getItems().remove(componentLine);
                    if (line.isNext()) {
                        ticket.setHasNext(false);
                    }
                    loadPanier();
                }
            });
            // A double click opens the line editor unless the line is paid.
            componentLine.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getClickCount() == 2 && !componentLine.getLine().isPaid()) {
                        try {
                            openModalEdition(componentLine);
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                }
            });
            m_listItems.add(componentLine);
            // A line with a discount gets a second row, whose button sets that discount to 0.
            if (line.getValueDiscount() > 0) {
                final HBoxCell componentLineDiscount = new HBoxCell(line, index, widthList);
                componentLineDiscount.getButton().setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        componentLineDiscount.getLine().setDiscount(0.0);
                        ticket.setLine(componentLineDiscount.getIndex(), componentLineDiscount.getLine());
                        m_listItems.remove(componentLineDiscount);
                        observableList.remove(componentLineDiscount);
                        listView.getItems().remove(componentLineDiscount);
                        loadPanier();
                    }
                });

                m_listItems.add(componentLineDiscount);
            }
            index++;
        }
        // A global discount adds a row of its own, whose button removes the discount. A percentage
        // is shown by its whole part, so 12.5 becomes "12%".
        if (ticket.getLinesCount() > 0 && ticket.getDiscount() > 0) {
            String text = "";
            if ("pourcentage".equals(ticket.getTypeDiscount())) {
                text = "Promotion globale " + (int) ticket.getDiscount() + "%";
            } else {
                text = "Promotion globale";
            }
            final HBoxCell componentOrderDiscount = new HBoxCell(text, ticket.printDiscount(), widthList);
            componentOrderDiscount.getButton().setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    ticket.setDiscount(0.0);
                    m_listItems.remove(componentOrderDiscount);
                    observableList.remove(componentOrderDiscount);
                    listView.getItems().remove(componentOrderDiscount);
                    loadPanier();
                }
            });
            m_listItems.add(componentOrderDiscount);
        }
        // The observable list is replaced in one call and set on the view.
        observableList.setAll(m_listItems);
        listView.setItems(observableList);
        if (ticket.getLinesCount() > 0) {
            text_total.setText("Total : " + ticket.printTotal());
            displyCustomer.display("Total : " + ticket.printTotal(), "Merci", ticket, null);
        } else {
            // printPrice(0) returns an empty string, so an empty ticket shows "Total : " with no
            // amount.
            text_total.setText("Total : " + printPrice(0.00));
            displyCustomer.display("Total : " + printPrice(0.00), "Merci", ticket, null);
        }
        // The keypad is emptied, so the next product falls back to a quantity of 1.
        label_qte.setText("");
    }

    /**
     * Whole numbers use the integer format and others the decimal one: 2.0 prints as an integer,
     * 1.5 as a decimal.
     */
    public String printMultiply(double quantity) {
        if (quantity == Math.round(quantity)) {
            return Formats.INT.formatValue(quantity);
        } else {
            return Formats.DOUBLE.formatValue(quantity);
        }
    }

    private void addTicketLine(ProductInfoExt oProduct, double dMul, double dPrice, List<ItemOrderInfo> listIngredients,
            List<OptionItemOrder> listSupplements, Boolean menu, List<ProductTicket> listProducts,
            String sizeProduct, String name_sizeProduct, double discount, String note, String labelDiscount) {
        // Builds ticket lines with the tax of the product's tax category. A database error is
        // logged, and no line is added.
        try {

            TaxInfo tax = dlSales.getTaxById(oProduct.getTaxCategoryID());

            // In one-unit mode a plain item becomes one line carrying the full quantity.
            if (((m_App.getProperties().getProperty("deactive.quantity") != null)
                    && "yes".equals(m_App.getProperties().getProperty("deactive.quantity")))) {
                if (listIngredients.size() == 0 && listSupplements.size() == 0 && listProducts.size() == 0) {
                    TicketLineInfo line = new TicketLineInfo(oProduct, dMul, dPrice, tax, listIngredients,
                            listSupplements, menu, tax.getRate(), listProducts, sizeProduct, name_sizeProduct,
                            discount, note, false, labelDiscount);
                    ticket.addLine(line);
                } else {
                    // one separate line per unit, each with its own copy of the options
                    for (int i = 0; i < dMul; i++) {
                        // Otherwise one line per unit, each with its own lists. Supplements are
                        // copied object by object, so later count changes on one line do not reach
                        // the others. The loop runs while i < dMul, so 2 gives two lines and 2.5
                        // gives three.
                        List<ItemOrderInfo> ingredientsNew = new ArrayList<>();
                        List<OptionItemOrder> supplementsNew = new ArrayList<>();
                        List<ProductTicket> productsNew = new ArrayList<>();
                        ingredientsNew.addAll(listIngredients);
                        for (OptionItemOrder supplement : listSupplements) {
                            OptionItemOrder supplementTmp = new OptionItemOrder(supplement.getIdCarte(), supplement.getIdProduct(),
                                    supplement.getSupplement(), supplement.getNameSupplement(), supplement.getNameProduct(), supplement.getNameCarte(), supplement.getNumberOption(),
                                    supplement.getIsBold(), supplement.getPrice(), supplement.getIndex_carte(), supplement.getNumber_free(), supplement.isSeparate(), supplement.getWeight(), supplement.isMultiple());
                            supplementsNew.add(supplementTmp);
                        }
                        productsNew.addAll(listProducts);
                        TicketLineInfo line = new TicketLineInfo(oProduct, 1.0, dPrice, tax, ingredientsNew,
                                supplementsNew, menu, tax.getRate(), productsNew, sizeProduct, name_sizeProduct,
                                discount, note, false, labelDiscount);
                        ticket.addLine(line);
                    }
                }
            } else {
                // Normal mode: one line carrying the whole quantity and the given lists.
                TicketLineInfo line = new TicketLineInfo(oProduct, dMul, dPrice, tax, listIngredients,
                        listSupplements, menu, tax.getRate(), listProducts, sizeProduct, name_sizeProduct,
                        discount, note, false, labelDiscount);
                ticket.addLine(line);
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    private double getPorValue(String unit) {
        // Works out the quantity for a product. A weighed product ("poids") with a scale reading
        // uses the weight: "1.25 Kg" loses its last two characters and is trimmed to 1.25.
        double Qtt = 1.0;
        if ("poids".equals(unit) && !text_weight.getText().equals("0.00 Kg")) {
            mode_balance = true;
            Qtt = Double.valueOf(text_weight.getText().substring(0, text_weight.getText().length() - 2).trim());
        } else {
            // Otherwise the keypad text is used, or 1.0 when it is empty; for example "3" gives
            // 3.0.
            mode_balance = false;
            Qtt = Double.parseDouble(label_qte.getText().isEmpty() ? "1.0" : label_qte.getText());
        }

        // without scale, weighted quantities are typed in grams
        if (unit != null && unit.equals("poids") && mode_balance == false) {
            // Without a scale, weighed quantities are typed in grams. Example: keypad "250" gives
            // 0.25 kg, and an empty keypad gives 1000 and then 1 kg.
            if (label_qte.getText().isEmpty()) {
                Qtt = 1000.0;
            }
            Qtt = Qtt / 1000.0;
        }

        return Qtt;
    }

    public void loadSP() {
        // Switches to sit-in. It reloads the categories, marks only the sit-in button, leaves any
        // delivery setup, applies the sit-in discount when the ticket has none, and rebuilds the
        // category grid; the product grid stays empty until a category is chosen.
        try {
            categories = dlSales.getRootCategories();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        if (button_sp.getStyleClass().contains("type_order")) {
            button_sp.getStyleClass().remove("type_order");
        }
        if (!button_sp.getStyleClass().contains("type_order_selected")) {
            button_sp.getStyleClass().add("type_order_selected");
        }

        if (button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().remove("type_order_selected");
        }
        if (!button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().add("type_order");
        }

        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
        }

        if (button_bar.getStyleClass().contains("type_order_selected")) {
            button_bar.getStyleClass().remove("type_order_selected");
        }
        if (!button_bar.getStyleClass().contains("type_order")) {
            button_bar.getStyleClass().add("type_order");
        }

        if (button_terasse.getStyleClass().contains("type_order_selected")) {
            button_terasse.getStyleClass().remove("type_order_selected");
        }
        if (!button_terasse.getStyleClass().contains("type_order")) {
            button_terasse.getStyleClass().add("type_order");
        }

        if (button_happy.getStyleClass().contains("type_order_selected")) {
            button_happy.getStyleClass().remove("type_order_selected");
        }
        if (!button_happy.getStyleClass().contains("type_order")) {
            button_happy.getStyleClass().add("type_order");
        }
        // Returns to the sales panel and forgets the delivery customer and address.
        cancelOrderLV();
        typeOrder = "Sur Place";
        // The type's discount fills only an empty ticket discount; an existing one is kept.
        if (ticket.getDiscount() == 0) {
            addDiscountSp();
            loadPanier();
        }

        loadCategories();
    }

    public void loadEMP() {
        // Same steps as loadSP, for take-away.
        try {
            categories = dlSales.getRootCategories();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        if (button_sp.getStyleClass().contains("type_order_selected")) {
            button_sp.getStyleClass().remove("type_order_selected");
        }
        if (!button_sp.getStyleClass().contains("type_order")) {
            button_sp.getStyleClass().add("type_order");
        }

        if (button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().remove("type_order");
        }
        if (!button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().add("type_order_selected");
        }

        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
        }

        if (button_bar.getStyleClass().contains("type_order_selected")) {
            button_bar.getStyleClass().remove("type_order_selected");
        }
        if (!button_bar.getStyleClass().contains("type_order")) {
            button_bar.getStyleClass().add("type_order");
        }

        if (button_terasse.getStyleClass().contains("type_order_selected")) {
            button_terasse.getStyleClass().remove("type_order_selected");
        }
        if (!button_terasse.getStyleClass().contains("type_order")) {
            button_terasse.getStyleClass().add("type_order");
        }

        if (button_happy.getStyleClass().contains("type_order_selected")) {
            button_happy.getStyleClass().remove("type_order_selected");
        }
        if (!button_happy.getStyleClass().contains("type_order")) {
            button_happy.getStyleClass().add("type_order");
        }
        cancelOrderLV();
        typeOrder = "A Emporter";
        if (ticket.getDiscount() == 0) {
            addDiscountEmp();
            loadPanier();
        }
        loadCategories();
    }

    public void loadBar() {
        // Same steps as loadSP, for bar orders.
        try {
            categories = dlSales.getRootCategories();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        if (button_sp.getStyleClass().contains("type_order_selected")) {
            button_sp.getStyleClass().remove("type_order_selected");
        }
        if (!button_sp.getStyleClass().contains("type_order")) {
            button_sp.getStyleClass().add("type_order");
        }

        if (button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().remove("type_order_selected");
        }
        if (!button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().add("type_order");
        }

        if (button_terasse.getStyleClass().contains("type_order_selected")) {
            button_terasse.getStyleClass().remove("type_order_selected");
        }
        if (!button_terasse.getStyleClass().contains("type_order")) {
            button_terasse.getStyleClass().add("type_order");
        }

        if (button_happy.getStyleClass().contains("type_order_selected")) {
            button_happy.getStyleClass().remove("type_order_selected");
        }
        if (!button_happy.getStyleClass().contains("type_order")) {
            button_happy.getStyleClass().add("type_order");
        }

        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
        }

        if (button_bar.getStyleClass().contains("type_order")) {
            button_bar.getStyleClass().remove("type_order");
        }
        if (!button_bar.getStyleClass().contains("type_order_selected")) {
            button_bar.getStyleClass().add("type_order_selected");
        }
        cancelOrderLV();
        typeOrder = "BAR";
        if (ticket.getDiscount() == 0) {
            addDiscountBar();
            loadPanier();
        }
        loadCategories();
    }

    public void loadTerasse() {
        // Same steps as loadSP, for terrace orders.
        try {
            categories = dlSales.getRootCategories();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        if (button_sp.getStyleClass().contains("type_order_selected")) {
            button_sp.getStyleClass().remove("type_order_selected");
        }
        if (!button_sp.getStyleClass().contains("type_order")) {
            button_sp.getStyleClass().add("type_order");
        }

        if (button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().remove("type_order_selected");
        }
        if (!button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().add("type_order");
        }

        if (button_bar.getStyleClass().contains("type_order_selected")) {
            button_bar.getStyleClass().remove("type_order_selected");
        }
        if (!button_bar.getStyleClass().contains("type_order")) {
            button_bar.getStyleClass().add("type_order");
        }

        if (button_happy.getStyleClass().contains("type_order_selected")) {
            button_happy.getStyleClass().remove("type_order_selected");
        }
        if (!button_happy.getStyleClass().contains("type_order")) {
            button_happy.getStyleClass().add("type_order");
        }

        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
        }

        if (button_terasse.getStyleClass().contains("type_order")) {
            button_terasse.getStyleClass().remove("type_order");
        }
        if (!button_terasse.getStyleClass().contains("type_order_selected")) {
            button_terasse.getStyleClass().add("type_order_selected");
        }

        cancelOrderLV();
        typeOrder = "Terasse";
        if (ticket.getDiscount() == 0) {
            addDiscountTerasse();
            loadPanier();
        }
        loadCategories();
    }

    public void loadHappyHour() {
        // Same steps as loadSP, for happy hour.
        try {
            categories = dlSales.getRootCategories();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        if (button_sp.getStyleClass().contains("type_order_selected")) {
            button_sp.getStyleClass().remove("type_order_selected");
        }
        if (!button_sp.getStyleClass().contains("type_order")) {
            button_sp.getStyleClass().add("type_order");
        }
        if (button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().remove("type_order_selected");
        }
        if (!button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().add("type_order");
        }
        if (button_terasse.getStyleClass().contains("type_order_selected")) {
            button_terasse.getStyleClass().remove("type_order_selected");
        }
        if (!button_terasse.getStyleClass().contains("type_order")) {
            button_terasse.getStyleClass().add("type_order");
        }
        if (button_bar.getStyleClass().contains("type_order_selected")) {
            button_bar.getStyleClass().remove("type_order_selected");
        }
        if (!button_bar.getStyleClass().contains("type_order")) {
            button_bar.getStyleClass().add("type_order");
        }
        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
        }
        if (button_happy.getStyleClass().contains("type_order")) {
            button_happy.getStyleClass().remove("type_order");
        }
        if (!button_happy.getStyleClass().contains("type_order_selected")) {
            button_happy.getStyleClass().add("type_order_selected");
        }
        cancelOrderLV();
        typeOrder = "Happy Hour";

        if (ticket.getDiscount() == 0) {
            addDiscountHH();
            loadPanier();
        }
        loadCategories();
    }

    public void next() {

        // Appends a separator line flagged as next; prepareTicketCuisine passes it to kitchen
        // printing as a separator entry.
        TicketLineInfo ticketNext = new TicketLineInfo();
        ticketNext.setNext(true);
        // In plus-tard mode a ticket may hold one separator, and a second attempt beeps. In the
        // other mode separators are not limited.
        if (m_App.getProperties().getProperty("commande.plustard") != null && "yes".equals(m_App.getProperties().getProperty("commande.plustard"))) {
            if (!ticket.isHasNext()) {

                ticketNext.setNextRetourn("-------Plus tard à emporter-------");
                ticket.addLine(ticketNext);
                loadPanier();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }

        } else {
            ticketNext.setNextRetourn("---------Faire Suivre-------------");
            ticket.addLine(ticketNext);

            loadPanier();

        }
    }

    public void showPlan() {
        // With deactive.plan = yes the table is chosen in a pop-up. Otherwise the plan panel opens
        // and reports back through AppLocal.
        if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
            try {
                unavailableTables = dlSales.getunavailableTables();
                final String fxmlFile = "/fxml/popUp_Table.fxml";
                final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                final Parent rootNode = (Parent) loader.load();
                final TableController controller = (TableController) loader.getController();

                final Scene scenePop = new Scene(rootNode, 500, 400);
                scenePop.getStylesheets().add("/styles/styles.css");
                Stage modalStage = new Stage();
                modalStage.setResizable(false);
                modalStage.setScene(scenePop);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                controller.init(modalStage,m_App);

                modalStage.show();

                AppLocal.listPopUp.add(modalStage);

                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {

                        AppLocal.listPopUp.remove(modalStage);
                        Object[] result = controller.getResult();

                        // Result layout: [0] table, [1] cover count, [2] confirmed. The table goes
                        // to AppLocal.table and onto both plan buttons.
                        if ((boolean) result[2]) {

                            final TableInfo table = (TableInfo) result[0];
                            int couvert = (int) result[1];

                            ticket.setCouverts(couvert);

                            AppLocal.table = table;
                            button_plan.setText("Table \n " + table.getNumber());
                            button_plan_update.setText("Table \n " + table.getNumber());
                        }

                    }
                });
            } catch (IOException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        } else {
            AppLocal.chooseTable = true;
            m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
            AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
            AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
        }
    }

    public void showAttente() {

        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelOrderSuivi");
        AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
        AppLocal.view_current = "com.telvozo.pos.sales.JPanelOrderSuivi";
    }

    public void initOrder() {
        // Asks for confirmation before discarding the current ticket for a new one.
        try {
            final String fxmlFile = "/fxml/popUp_initOrder.fxml";
            final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            final Parent rootNode = (Parent) loader.load();
            final InitOrderController controller = (InitOrderController) loader.getController();

            final Scene scenePop = new Scene(rootNode, 400, 150);
            scenePop.getStylesheets().add("/styles/styles.css");

            Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.setTitle("Nouvelle Commande");
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);

            controller.init(modalStage, "Êtes-vous sûr ?");

            modalStage.show();

            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    boolean result = controller.getResult();

                    if (result) {
                        initTicket();
                        loadPanier();
                    }
                }
            });
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void selectPoint() {
        // A dot may only follow at least one character.
        if (label_qte.getText().length() >= 1) {
            label_qte.setText(label_qte.getText() + ".");
        }
    }

    public void qtt1() {
        label_qte.setText(label_qte.getText() + "1");
    }

    public void qtt00() {
        label_qte.setText(label_qte.getText() + "00");
    }

    public void qtt0() {
        label_qte.setText(label_qte.getText() + "0");
    }

    public void qtt2() {
        label_qte.setText(label_qte.getText() + "2");
    }

    public void qtt3() {
        label_qte.setText(label_qte.getText() + "3");
    }

    public void qtt4() {
        label_qte.setText(label_qte.getText() + "4");
    }

    public void qtt5() {
        label_qte.setText(label_qte.getText() + "5");
    }

    public void qtt6() {
        label_qte.setText(label_qte.getText() + "6");
    }

    public void qtt7() {
        label_qte.setText(label_qte.getText() + "7");
    }

    public void qtt8() {
        label_qte.setText(label_qte.getText() + "8");
    }

    public void qtt9() {
        label_qte.setText(label_qte.getText() + "9");
    }

    public void cleanQtt() {
        // Removes the last typed character, if there is one.
        if (label_qte.getText().length() >= 1) {
            label_qte.setText(label_qte.getText().substring(0, label_qte.getText().length() - 1));
        }
    }

    public void paymentCach() {
        // Cash checkout of the whole total; an empty ticket beeps. When mandatory.table is yes and
        // no table is chosen, the table is picked first: with the pop-up, payment continues when
        // it closes; with the plan panel, the ticket is parked in AppLocal.ticketSP and no payment
        // happens here.
        try {
            if (ticket.getLinesCount() > 0) {

                if ("yes".equals(m_App.getProperties().getProperty("mandatory.table")) && AppLocal.table == null) {
                    if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
                        unavailableTables = dlSales.getunavailableTables();
                        final String fxmlFile = "/fxml/popUp_Table.fxml";
                        final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                        final Parent rootNode = (Parent) loader.load();
                        final TableController controller = (TableController) loader.getController();

                        final Scene scenePop = new Scene(rootNode, 500, 400);
                        scenePop.getStylesheets().add("/styles/styles.css");
                        Stage modalStage = new Stage();
                        modalStage.setResizable(false);
                        modalStage.setScene(scenePop);
                        modalStage.initOwner(scene.getWindow());
                        modalStage.initModality(Modality.APPLICATION_MODAL);
                        modalStage.initStyle(StageStyle.UTILITY);
                        modalStage.setAlwaysOnTop(true);
                        controller.init(modalStage, m_App);

                        modalStage.show();

                        AppLocal.listPopUp.add(modalStage);

                        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {

                                AppLocal.listPopUp.remove(modalStage);
                                Object[] result = controller.getResult();

                                if ((boolean) result[2]) {

                                    final TableInfo table = (TableInfo) result[0];
                                    int couvert = (int) result[1];

                                    ticket.setCouverts(couvert);

                                    AppLocal.table = table;
                                    button_plan.setText("Table \n " + table.getNumber());
                                    button_plan_update.setText("Table \n " + table.getNumber());
                                    try {
                                        paymentCachPart2();
                                    } catch (IOException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }

                            }
                        });
                    } else {
                        AppLocal.chooseTable = true;
                        AppLocal.ticketSP = ticket;
                        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
                        // view_back keeps the panel that was showing.
                        AppLocal.view_back = AppLocal.view_current;
                        AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
                    }
                } else {
                    paymentCachPart2();
                }

            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void paymentCachPart2() throws IOException {

        // One cash payment for the full total, with paid equal to total, so there is no change.
        // Kitchen tickets print and the drawer opens.
        List<PaymentInfo> m_aPaymentInfo = new ArrayList<>();
        m_aPaymentInfo.add(new PaymentInfo("Espece", ticket.getTotal(), ticket.getTotal()));
        encaisserOrder(AppLocal.table, 0, typeOrder, m_aPaymentInfo, null, true, true);
    }

    public void paymentCB() {
        // Card checkout, with the same table handling as paymentCach.
        try {

            if (ticket.getLinesCount() > 0) {

                if ("yes".equals(m_App.getProperties().getProperty("mandatory.table")) && AppLocal.table == null) {
                    if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
                        unavailableTables = dlSales.getunavailableTables();
                        final String fxmlFile = "/fxml/popUp_Table.fxml";
                        final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                        final Parent rootNode = (Parent) loader.load();
                        final TableController controller = (TableController) loader.getController();

                        final Scene scenePop = new Scene(rootNode, 500, 400);
                        scenePop.getStylesheets().add("/styles/styles.css");
                        Stage modalStage = new Stage();
                        modalStage.setResizable(false);
                        modalStage.setScene(scenePop);
                        modalStage.initOwner(scene.getWindow());
                        modalStage.initModality(Modality.APPLICATION_MODAL);
                        modalStage.initStyle(StageStyle.UTILITY);
                        modalStage.setAlwaysOnTop(true);
                        controller.init(modalStage, m_App);

                        modalStage.show();

                        AppLocal.listPopUp.add(modalStage);

                        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {

                                AppLocal.listPopUp.remove(modalStage);
                                Object[] result = controller.getResult();

                                if ((boolean) result[2]) {

                                    final TableInfo table = (TableInfo) result[0];
                                    int couvert = (int) result[1];

                                    ticket.setCouverts(couvert);

                                    AppLocal.table = table;
                                    button_plan.setText("Table \n " + table.getNumber());
                                    button_plan_update.setText("Table \n " + table.getNumber());
                                    try {
                                        paymentCBPart2();
                                    } catch (IOException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }

                            }
                        });
                    } else {
                        AppLocal.chooseTable = true;
                        AppLocal.ticketSP = ticket;
                        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
                        AppLocal.view_back = AppLocal.view_current;
                        AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
                    }
                } else {
                    paymentCBPart2();
                }

            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (IOException | BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void paymentCBPart2() throws IOException {
        // One card payment for the total. With payment.cb.tpe = yes and a port set, the amount is
        // first sent to the card terminal. The drawer stays closed.
        List<PaymentInfo> m_aPaymentInfo = new ArrayList<>();

        m_aPaymentInfo.add(new PaymentInfo("CB", ticket.getTotal(), ticket.getTotal()));
        if (m_App.getProperties().getProperty("payment.cb.tpe") != null && "yes".equals(m_App.getProperties().getProperty("payment.cb.tpe")) && m_App.getProperties().getProperty("payment.cb.tpe.port") != null) {
            String portTpe = m_App.getProperties().getProperty("payment.cb.tpe.port");

            if (portTpe != null) {
                TPE tpe = new TPE(portTpe);
                tpe.initAndSend(ticket.getTotal());
            }
        }
        encaisserOrder(AppLocal.table, 0, typeOrder, m_aPaymentInfo, null, true, false);

    }

    public void encaisserOrder(TableInfo table, int bipper, String type, List<PaymentInfo> payments, Map<Integer, TicketAvoir> ticketsAvoirs, boolean printKitchen, boolean openDrawer) {

        // Records a paid order. It fills net and tax per line, numbers the order, normalizes the
        // payments and saves; it then prints and notifies the kitchen screen in the background
        // before resetting to a new ticket. An empty ticket beeps.
        if (ticket.getLinesCount() > 0) {

            double totalAvoir = 0;
            double change = 0;
            ticket.setTable(table);
            ticket.setBipper(bipper);
            ticket.setType(type);
            try {

                // split each line's amount into net and tax parts
                for (TicketLineInfo line : ticket.getLines()) {
                    // Separator lines carry no amount.
                    if (!line.isNext()) {

                        // Net = (price × quantity − discount) / (1 + rate), and tax is the rest.
                        // Example: 10 × 2 − 2 at rate 0.1 gives 18 / 1.1 = 16.36 net and 1.64 tax.
                        Double ht = (line.getPrice() * line.getMultiply() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht);
                        line.setTaxAmount(line.getPrice() * line.getMultiply() - line.getDiscount() - ht);

                    }
                }
                // A non-negative total resets the ticket's payments; setPayments below then stores
                // the normalized list.
                if (ticket.getTotal() >= 0.0) {

                    ticket.resetPayments();

                }
                // Fills printers and productToSend for this ticket before they are copied below.
                prepareTicketCuisine();
                // The order takes the current counter value, and the value after it is passed to
                // incrementNumber.
                int numberOrder = dlSales.getumberOrder();
                ticket.setNumero_order(numberOrder);
                try {
                    dlSales.incrementNumber(numberOrder + 1);
                } catch (BasicException ex) {
                    LogToFile.log("sever", null, ex);
                }
                // The customer display shows the final total unless it is a "window" display.
                if (!"window".equals(typeDisplay)) {
                    String haut = "Total : " + ticket.printTotal();
                    String bas = "Merci";
                    displyCustomer.display(haut, bas, ticket, null);
                }
                // print.avoir is on by default, when it is missing or set to yes.
                if ((m_App.getProperties().getProperty("print.avoir") == null) || (("yes").equals(m_App.getProperties().getProperty("print.avoir")))) {

                    for (PaymentInfo paymentInfo : payments) {
                        change += paymentInfo.getChange();
                        if ("Ticket Resto".equals(paymentInfo.getName())) {
                            totalAvoir += paymentInfo.getTotal();
                        }
                    }

                }
                // Cash entries are merged and voucher overpayment is handled before saving; the
                // credit tickets used are marked as used.
                ticket.setPayments(this.getPaymentToSave(payments, ticketsAvoirs));
                ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
                ticket.setActiveCash(m_App.getActiveCashIndex());
                ticket.setDate(new Date());

                // A call-center till of type "client" saves with serveur false; every other till
                // saves with true.
                boolean serveur = false;

                if (m_App.getProperties().getProperty("call.center") != null && "yes".equals(m_App.getProperties().getProperty("call.center")) && "client".equals(m_App.getProperties().getProperty("type.caisse"))) {
                    serveur = false;

                } else {
                    serveur = true;
                }
                ticket.setStatus("paid");

                dlSales.saveTicket(ticket, m_App.getInventoryLocation(), 0, serveur);

                // In retail with stock management, the current category is redrawn so the stock
                // badges reflect the sale.
                if (("venteDetail").equals(AppLocal.licence) && (m_App.getProperties().getProperty("gestion.stock") == null || m_App.getProperties().getProperty("gestion.stock").equals("yes")) && currentCategory != null) {
                    loadProduct(currentCategory.getID());
                }

                final EnteteInfo enteteTicket = dlSales.getEnteteByTicket(ticket.getId());

                // The ticket, printer list and kitchen lines are copied because loadAfterAddOrder
                // below replaces the ticket, and a later checkout clears the shared lists while
                // these background tasks may still run.
                final TicketInfo tikcetToSendToPrinter = (TicketInfo) ticket.clone();
                final List<PrinterInfo> printersToSend = new ArrayList<>(printers);
                final List<TicketLineInfo> linesToSend = new ArrayList<>(productToSend);

                // The kitchen screen is reached over RMI, off the JavaFX thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            System.out.println("____tikcetToSendToPrinter.getDate()____" + tikcetToSendToPrinter.getDate());
                            getRemoteAddOrder().addOrderKitchen(tikcetToSendToPrinter);
                        } catch (RemoteException ex) {
                            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });

                final PrinterHelper printer = new PrinterHelper();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Decreaser.getInstance(dlSales, tikcetToSendToPrinter.getId(), "TICKET", tikcetToSendToPrinter.getNumero_order());
                        // Prints the receipt; openDrawer decides whether the cash drawer opens.
                        printer.printCaisseTickets(tikcetToSendToPrinter.getNumero_order(), tikcetToSendToPrinter, enteteTicket, openDrawer);
                        try {
                            // Stores how many lines the printed order took.
                            dlSales.saveNbrLines(tikcetToSendToPrinter.getId(), printer.getNombreLignesInCammande());
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }

                        printLabel(tikcetToSendToPrinter);

                        // print.ticketCuisine = yes adds one kitchen ticket listing all products
                        // when any line or menu item has a kitchen printer.
                        if (m_App.getProperties().getProperty("print.ticketCuisine") != null && "yes".equals(m_App.getProperties().getProperty("print.ticketCuisine"))) {
                            try {
                                if (printAllproduct(tikcetToSendToPrinter)) {
                                    Decreaser.getInstance(dlSales, tikcetToSendToPrinter.getId(), "Ticket cuisine", tikcetToSendToPrinter.getNumero_order());
                                    printer.printKitchenTicketsAllProduct(tikcetToSendToPrinter,displayQuantity, printFond, isSeparate);
                                }
                            } catch (BasicException ex) {
                                LogToFile.log("sever", null, ex);
                            }
                        }
                        // Per-printer kitchen tickets, printed from the copied lists.
                        if (printKitchen) {
                            printKitchen(type, tikcetToSendToPrinter, printersToSend, linesToSend);
                        }
                    }
                });

                if ((m_App.getProperties().getProperty("print.avoir") == null) || (("yes").equals(m_App.getProperties().getProperty("print.avoir")))) {
                    for (final PaymentInfo paymentInfo : ticket.getPayments()) {

                        // A negative "Avoir" payment, created by getPaymentToSave when the cash
                        // could not absorb a voucher overpayment, prints a credit ticket for its
                        // positive amount.
                        if (paymentInfo.getName().equals("Avoir") && paymentInfo.getTotal() < 0) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    Decreaser.getInstance(dlSales, tikcetToSendToPrinter.getId(), "Ticket Avoir", tikcetToSendToPrinter.getNumero_order());
                                    printer.printAvoir(-1 * paymentInfo.getTotal(), enteteTicket, avoirService.addTicketAvoir(paymentInfo.getTotal(), avoirService.getDateExpire()));
                                }
                            });
                        }

                    }
                }
                // Starts a new ticket and clears the customer display.
                loadAfterAddOrder();
                // Restaurant tills return to the default order type after a sale.
                if (!AppLocal.licence.equals("venteDetail")) {
                    changeTypeAfterOrder();
                }
                System.out.println("____tikcetToSendToPrinter.getNumero_order()____" + tikcetToSendToPrinter.getNumero_order());
            } catch (SQLException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }

        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public void orderAttente(TableInfo table, int bipper, String type) {
        // Saves the order as pending rather than paid, with the same net and tax split and
        // numbering as encaisserOrder, then prints kitchen tickets and labels and starts a new
        // ticket. A table already on the ticket is kept. An empty ticket beeps.
        if (ticket.getLinesCount() > 0) {

            if (ticket.getTable() == null) {
                ticket.setTable(table);
            }

            ticket.setBipper(bipper);
            ticket.setType(type);
            try {
                for (TicketLineInfo line : ticket.getLines()) {
                    if (!line.isNext()) {

                        Double ht = (line.getPrice() * line.getMultiply() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht);
                        line.setTaxAmount((line.getPrice() * line.getMultiply() - line.getDiscount()) - ht);
                    }
                }

                if (ticket.getTotal() >= 0) {
                    ticket.resetPayments();
                }
                prepareTicketCuisine();

                int numberOrder = dlSales.getumberOrder();
                ticket.setNumero_order(numberOrder);

                try {
                    dlSales.incrementNumber(numberOrder + 1);
                } catch (BasicException ex) {
                    LogToFile.log("sever", null, ex);
                }
                if (!"window".equals(typeDisplay)) {
                    displyCustomer.display("Total : " + ticket.printTotal(), "Merci", ticket, null);
                }
                ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
                ticket.setActiveCash(m_App.getActiveCashIndex());
                ticket.setDate(new Date());
                // Pending orders saved here have no delivery address (-1).
                ticket.setAddress(-1);
                boolean serveur = false;
                //verify if this application is in order mode
                if (m_App.getProperties().getProperty("call.center") != null && "yes".equals(m_App.getProperties().getProperty("call.center")) && "client".equals(m_App.getProperties().getProperty("type.caisse"))) {
                    // A call-center till of type "client" saves with serveur false; every other
                    // till saves with true.
                    serveur = false;
                } else {
                    serveur = true;
                }
                dlSales.saveTicketAttente(ticket, m_App.getInventoryLocation(), serveur);
                final TicketInfo tikcetToSendToPrinter = (TicketInfo) ticket.clone();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getRemoteAddOrder().addOrderKitchen(tikcetToSendToPrinter);
                        } catch (RemoteException ex) {
                            Logger.getLogger(Controller.class
                                    .getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });

                // Unlike encaisserOrder, kitchen tickets and labels are printed on the calling
                // thread, with the live lists.
                printKitchen(type, ticket, printers, productToSend);

                printLabel(ticket);
                loadAfterAddOrder();
                changeTypeAfterOrder();
            } catch (SQLException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
        }

    }

    public void loadAfterSave() {
        // Prints kitchen tickets and labels for the current ticket, then starts a new one.
        prepareTicketCuisine();
        printKitchen(ticket.getType(), ticket, printers, productToSend);
        printLabel(ticket);
        initTicket();
        loadPanier();

        if ("window".equals(typeDisplay)) {
            displyCustomer.clear();
        }
    }

    private void loadAfterAddOrder() {
        // Resets the customer choice and the ticket after an order.
        AppLocal.chooseCustomer = false;
        initTicket();
        loadPanier();

        if ("window".equals(typeDisplay)) {
            displyCustomer.clear();
        }
    }

    public void encaisser() {
        // Main pay button: the same table handling as paymentCach, then encaisserPart2. An empty
        // ticket is ignored without a beep.
        if (ticket.getLinesCount() > 0) {
            try {
                if ("yes".equals(m_App.getProperties().getProperty("mandatory.table")) && AppLocal.table == null) {
                    if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
                        unavailableTables = dlSales.getunavailableTables();
                        String fxmlFile = "/fxml/popUp_Table.fxml";
                        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                        Parent rootNode = (Parent) loader.load();
                        final TableController controller = (TableController) loader.getController();
                        Scene scenePop = new Scene(rootNode, 500, 400);
                        scenePop.getStylesheets().add("/styles/styles.css");
                        final Stage modalStage = new Stage();
                        modalStage.setResizable(false);
                        modalStage.setScene(scenePop);
                        modalStage.initOwner(scene.getWindow());
                        modalStage.initModality(Modality.APPLICATION_MODAL);
                        modalStage.initStyle(StageStyle.UTILITY);
                        modalStage.setAlwaysOnTop(true);
                        controller.init(modalStage, m_App);
                        modalStage.show();
                        AppLocal.listPopUp.add(modalStage);
                        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                AppLocal.listPopUp.remove(modalStage);
                                Object[] result = controller.getResult();
                                if ((boolean) result[2]) {
                                    TableInfo table = (TableInfo) result[0];
                                    int couvert = (int) result[1];
                                    ticket.setCouverts(couvert);
                                    AppLocal.table = table;
                                    button_plan.setText("Table \n " + table.getNumber());
                                    button_plan_update.setText("Table \n " + table.getNumber());
                                    try {
                                        encaisserPart2();
                                    } catch (IOException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }
                            }
                        });

                    } else {
                        //go to Jpanel table
                        AppLocal.chooseTable = true;
                        //link this ticket to the table
                        AppLocal.ticketSP = ticket;
                        // The plan panel takes over, and the ticket waits in AppLocal.ticketSP.
                        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
                        AppLocal.view_back = AppLocal.view_current;
                        AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
                    }
                } else {
                    encaisserPart2();
                }
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    public void encaisserPart2() throws IOException {
        //if mandatory bip or the ticket can be seperated
        if ("yes".equals(m_App.getProperties().getProperty("mandatory.bip")) || (ticket.getTotal() > 0 && ticket.getLineSize() > 1 && paymentSepare && !AppLocal.licence.equals("venteDetail"))) {
            // The bipper/split pop-up appears when mandatory.bip is yes or the ticket can be
            // split, which needs a positive total, more than one line, payment.separe and a
            // non-retail licence.
            boolean bipperPop = "yes".equals(m_App.getProperties().getProperty("mandatory.bip"));
            boolean separePop = ticket.getTotal() > 0 && paymentSepare && !AppLocal.licence.equals("venteDetail");
            String fxmlFile = "/fxml/popUp_bipper.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            final BipperSepareController controller = (BipperSepareController) loader.getController();
            // Pop-up height: 550 with both parts, 400 for the bipper only, 200 for the split only.
            double heightPopUp;
            if (bipperPop && separePop) {
                heightPopUp = 550;
            } else if (bipperPop) {
                heightPopUp = 400;
            } else {
                heightPopUp = 200;
            }
            Scene scenePop = new Scene(rootNode, 400, heightPopUp);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, scene, bipperPop, separePop, heightPopUp);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    try {
                        // Result layout: [0] bipper number, [1] order type (null means the current
                        // one), [2] split chosen, [3] confirmed.
                        Object[] resultBipper = controller.getResult();
                        if ((boolean) resultBipper[3]) {
                            int bipp = (int) resultBipper[0];
                            String typeBipp = "";
                            if (resultBipper[1] == null) {
                                typeBipp = typeOrder;
                            } else {
                                typeBipp = (String) resultBipper[1];
                            }
                            boolean separe = (boolean) resultBipper[2];
                            // A positive total opens the payment pop-up; a zero or negative total
                            // is recorded directly with no payment.
                            if (ticket.getTotal() > 0) {
                                encaissement(separe, bipp, typeBipp);
                            } else {
                                List<PaymentInfo> m_aPaymentInfo = new ArrayList<PaymentInfo>();
                                encaisserOrder(AppLocal.table, bipp, typeBipp, m_aPaymentInfo, null, true, true);
                            }
                        }
                    } catch (IOException ex) {
                        LogToFile.log("sever", null, ex);
                    } catch (BasicException ex) {
                        LogToFile.log("sever", null, ex);
                    } catch (URISyntaxException ex) {
                        LogToFile.log("sever", null, ex);
                    }
                }
            });

        } else {
            try {
                if (ticket.getTotal() > 0) {
                    encaissement(false, 0, typeOrder);
                } else {

                    List<PaymentInfo> m_aPaymentInfo = new ArrayList<PaymentInfo>();
                    encaisserOrder(AppLocal.table, 0, typeOrder, m_aPaymentInfo, null, true, true);

                }

            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            } catch (URISyntaxException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    public void saveOrder() {
        // Same table handling as encaisser, then saveOrderPart2.
        if (ticket.getLinesCount() > 0) {
            try {
                if ("yes".equals(m_App.getProperties().getProperty("mandatory.table")) && AppLocal.table == null) {
                    if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
                        unavailableTables = dlSales.getunavailableTables();
                        String fxmlFile = "/fxml/popUp_Table.fxml";
                        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                        Parent rootNode = (Parent) loader.load();
                        final TableController controller = (TableController) loader.getController();
                        Scene scenePop = new Scene(rootNode, 500, 400);
                        scenePop.getStylesheets().add("/styles/styles.css");
                        final Stage modalStage = new Stage();
                        modalStage.setResizable(false);
                        modalStage.setScene(scenePop);
                        modalStage.initOwner(scene.getWindow());
                        modalStage.initModality(Modality.APPLICATION_MODAL);
                        modalStage.initStyle(StageStyle.UTILITY);
                        modalStage.setAlwaysOnTop(true);
                        controller.init(modalStage, m_App);
                        modalStage.show();
                        AppLocal.listPopUp.add(modalStage);
                        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                AppLocal.listPopUp.remove(modalStage);
                                Object[] result = controller.getResult();
                                if ((boolean) result[2]) {
                                    TableInfo table = (TableInfo) result[0];
                                    int couvert = (int) result[1];
                                    ticket.setCouverts(couvert);
                                    AppLocal.table = table;
                                    button_plan.setText("Table \n " + table.getNumber());
                                    button_plan_update.setText("Table \n " + table.getNumber());
                                    try {
                                        saveOrderPart2();
                                    } catch (IOException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }
                            }
                        });
                    } else {
                        //go to Jpanel table
                        AppLocal.chooseTable = true;
                        //link this ticket to the table
                        AppLocal.ticketSP = ticket;
                        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
                        AppLocal.view_back = AppLocal.view_current;
                        AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
                    }
                } else {
                    saveOrderPart2();
                }
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    public void saveOrderPart2() throws IOException {
        // mandatory.bip = yes asks for a bipper first. Unlike encaisserPart2, the pop-up's order
        // type is used as returned, with no fallback to typeOrder.
        if ("yes".equals(m_App.getProperties().getProperty("mandatory.bip"))) {
            String fxmlFile = "/fxml/popUp_bipper.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            final BipperSepareController controller = (BipperSepareController) loader.getController();
            Scene scenePop = new Scene(rootNode, 400, 400);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, scene, true, false, 400);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] resultBipper = controller.getResult();
                    if ((boolean) resultBipper[3]) {
                        int bipp = (int) resultBipper[0];
                        String typeBipp = (String) resultBipper[1];
                        orderAttente(AppLocal.table, bipp, typeBipp);
                    }
                }
            });
        } else {
            orderAttente(AppLocal.table, 0, typeOrder);
        }
    }

    public void discount() {
        // Global discount pop-up, offered only when the total is positive. It receives
        // ticket.getRealTotal() and the current discount type and value.
        if (ticket.getTotal() > 0) {
            try {
                String fxmlFile = "/fxml/popUp_discount.fxml";
                FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                Parent rootNode = (Parent) loader.load();
                final DiscountController controller = (DiscountController) loader.getController();
                Scene scenePop = new Scene(rootNode, 500, 400);
                scenePop.getStylesheets().add("/styles/styles.css");
                final Stage modalStage = new Stage();
                modalStage.setResizable(false);
                modalStage.setScene(scenePop);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                controller.init(modalStage, scene, ticket.getRealTotal(), ticket.getTypeDiscount(), ticket.getDiscount());
                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                        Object[] result = controller.getResult();
                        // Result layout: [0] value, [1] type, [2] confirmed.
                        if ((boolean) result[2]) {
                            ticket.setDiscount((double) result[0]);
                            ticket.setTypeDiscount((String) result[1]);
                            loadPanier();
                        }
                    }
                });
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    public void loadPrint() {
        // Ticket recall pop-up.
        try {
            String fxmlFile = "/fxml/popUp_print.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            final popUpPrint controller = (popUpPrint) loader.getController();
            Scene scenePop = new Scene(rootNode, 700, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setTitle("Rappel ticket");
            modalStage.setResizable(false);
            modalStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/telvozo/images/favicon.png")));
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, m_App);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    // When [2] is true the catalog changed, so the categories are reloaded.
                    if ((boolean) result[2]) {
                        try {
                            reloadCategories();
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                    // When [1] is true a ticket was chosen: its lines and discount go onto a fresh
                    // ticket, and each line is marked unpaid with no paid units so it can be
                    // ordered again.
                    if ((boolean) result[1]) {
                        initTicket();
                        loadPanier();
                        TicketInfo ticketResult = (TicketInfo) result[0];
                        ticket.setLines(ticketResult.getLines());
                        ticket.setDiscount(ticketResult.getDiscount());
                        for (TicketLineInfo line : ticket.getLines()) {
                            line.setPaid(false);
                            line.setUnits_paid(0.0);
                        }
                        loadPanier();
                    }
                }
            });

        } catch (IOException | BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void loadPInvoice() {
        // Invoice pop-up; nothing is read back when it closes.
        try {
            String fxmlFile = "/fxml/popUp_invoice.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            final popUpInvoiceController controller = (popUpInvoiceController) loader.getController();
            Scene scenePop = new Scene(rootNode, 700, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setTitle("Facture");
            modalStage.setResizable(false);
            modalStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/telvozo/images/favicon.png")));
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, m_App);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                }
            });

        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void openDrawer() {
        // Opens the cash drawer through the printer helper.
        PrinterHelper printer = new PrinterHelper();
        printer.openCashDrawer();
    }

    public void prepareTicketCuisine() {
        // Rebuilds printers and productToSend from the current ticket. Lines with isDiver set are
        // skipped, separator lines become a fresh separator entry, and a printer id of -1 means no
        // printer.
        printers.clear();
        productToSend.clear();
        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isDiver()) {
                if (!line.isNext()) {
                    // A menu line is sent when any of its products or the menu product itself has
                    // a printer; each printer met is added once.
                    if (line.isMenu()) {
                        boolean sendProduct = false;
                        try {
                            for (ProductTicket product : line.getListProducts()) {
                                if (product.getPrinterID() != -1) {
                                    sendProduct = true;
                                    PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());
                                    int found = -1;
                                    for (PrinterInfo printer : printers) {
                                        if (printer.getId() == printerTmp.getId()) {
                                            found = 1;
                                        }
                                    }
                                    if (found == -1) {
                                        printers.add(printerTmp);
                                    }
                                }
                            }
                            ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                            if (productTmp.getPrinterID() != -1) {
                                sendProduct = true;
                                line.setPrinterID(productTmp.getPrinterID());
                                PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                                int found = -1;
                                for (PrinterInfo printer : printers) {
                                    if (printer.getId() == printerTmp.getId()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {
                                    printers.add(printerTmp);
                                }
                            }
                            if (sendProduct) {
                                productToSend.add(line);
                            }
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    } else {
                        // A plain line is sent when its product has a printer.
                        try {
                            ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                            if (productTmp.getPrinterID() != -1) {
                                line.setPrinterID(productTmp.getPrinterID());
                                productToSend.add(line);
                                PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                                int found = -1;
                                for (PrinterInfo printer : printers) {
                                    if (printer.getId() == printerTmp.getId()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {
                                    printers.add(printerTmp);
                                }
                            }
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                } else {
                    // A new separator entry stands for the ticket's separator line.
                    TicketLineInfo linePrevious = new TicketLineInfo();
                    linePrevious.setNext(true);
                    productToSend.add(linePrevious);
                }
            }
        }
    }

    public void prepareLabel(TicketInfo ticket) {
        // Gathers the label printers for the given ticket, with no id listed twice, and attaches
        // each product's ingredient list to its line. Unknown products are skipped by the null
        // check.
        printersLabel.clear();

        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isNext()) {
                try {
                    com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                    List<com.telvozo.pos.ticket.SupplementItemInfo> ingrediens = dlSales.getIngredientsByProducts(line.getProductID());
                    line.setListIngredientsIN(ingrediens);
                    if (productTmp != null && productTmp.getPrinterLabel() != -1) {
                        line.setPrinterLabel(productTmp.getPrinterLabel());
                        PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterLabel());
                        int found = -1;
                        for (PrinterInfo printer : printersLabel) {
                            System.out.println("printer _________ " + printer);
                            System.out.println("printerTmp _________ " + printerTmp);
                            if (printer != null && printerTmp != null && printer.getId() == printerTmp.getId()) {
                                found = 1;
                            }
                        }

                        if (found == -1) {
                            printersLabel.add(printerTmp);
                        }
                    }
                } catch (BasicException ex) {
                    com.telvozo.pos.util.LogToFile.log("sever", null, ex);
                }


            }
        }
    }

    public void printKitchen(String type, TicketInfo ticket, List<PrinterInfo> printers, List<TicketLineInfo> productToSend) {
        // Writes the given type label onto the ticket and prints per-printer kitchen tickets from
        // the given lists.
        ticket.setType(type);
        com.telvozo.pos.printer.PrinterHelper printer = new com.telvozo.pos.printer.PrinterHelper();

        Decreaser.getInstance(dlSales, ticket.getId(), "Ticket cuisine", ticket.getNumero_order());

        printer.printKitchenTickets(ticket, type, printers, productToSend, displayQuantity, printFond, isSeparate, displayNumOrder, displayNameServeur);

        // ca genere pas de print du ticket du client, seulement le ticket cuisine
    }

    public synchronized void printLabel(TicketInfo ticket) {


        // synchronized serializes calls from the JavaFX thread and the executor tasks, which share
        // printersLabel. A printing failure shows an error notice and is logged.
        prepareLabel(ticket);

        com.telvozo.pos.printer.PrinterHelper printer = new com.telvozo.pos.printer.PrinterHelper();
        try {
            printer.printLabel(ticket, "PAYEE", printersLabel);
        } catch (IOException ex) {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
                    "L'impression de l'etiquette a échoué.",
                    1500,
                    NPosition.CENTER);
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        } catch (DocumentException ex) {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
                    "L'impression de l'etiquette a échoué.",
                    1500,
                    NPosition.CENTER);
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }
    }

    public void cancelUpdate() {
        // Leaves ticket editing without saving: a fresh ticket, AppLocal.ticket cleared, and the
        // sales panel and full total block restored.
        initTicket();
        loadPanier();
        com.telvozo.pos.forms.AppLocal.ticket = null;
        gridPane.getChildren().clear();
        gridPane.add(button_caisse, 0, 0);

        loadPaneGridTotal();
    }

    public void cancelUpdateLV() {
        // Leaves delivery editing the same way and clears the delivery state.
        initTicket();
        loadPanier();
        loadAfterLV();
    }

    public void validUpdate() {

        // Saves an edited pending ticket, updates the kitchen screen and marks the ticket paid
        // when no unpaid line remains, then returns to a new ticket on the sales panel. An empty
        // ticket beeps.
        try {
            if (ticket.getLinesCount() > 0) {
                for (TicketLineInfo line : ticket.getLines()) {
                    if (!line.isNext()) {
                        // Here the discount is taken off the unit price before multiplying.
                        // Example: price 10, discount 1, rate 0.1, quantity 2: 9 / 1.1 = 8.18 per
                        // unit, so 16.36 net and 1.64 tax.
                        Double ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht * line.getMultiply());
                        line.setTaxAmount((line.getPrice() - line.getDiscount() - ht) * line.getMultiply());
                    }

                }

                // A table chosen during editing replaces the ticket's, and the old table id is
                // kept on the ticket.
                if (com.telvozo.pos.forms.AppLocal.table != null) {

                    if (ticket.getTable() != null) {
                        ticket.setOldTable(ticket.getTable().getId());
                    }
                    ticket.setTable(com.telvozo.pos.forms.AppLocal.table);
                }

                ticket.setLastUpdate(new Date());
                dlSales.updateTicket(ticket, m_App.getInventoryLocation(), null, m_App.getAppUserView().getUser());

                TicketInfo ticketToPrinter = (TicketInfo) ticket.clone();
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            getRemoteAddOrder().updateOrderKitchen(ticketToPrinter);
                        } catch (RemoteException ex) {
                            java.util.logging.Logger.getLogger(Controller.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                        }
                    }
                });

                // Reloads the lines from the database to decide the paid state.
                changeEtatTicket();

                com.telvozo.pos.forms.AppLocal.ticket = null;
                initTicket();
                loadPanier();
                changeTypeAfterOrder();
                gridPane.getChildren().clear();
                gridPane.add(button_caisse, 0, 0);

                // réorganiser la grille du total et ses boutons
                Dimension dimCancel = Toolkit.getDefaultToolkit().getScreenSize();
                // Restores the full total block like loadPaneGridTotal, except that the pay
                // button's size is left as it is.
                gridTotal.setPrefHeight((dimCancel.getHeight() - 55) * 0.3);
                btn_next.setPrefHeight(gridTotal.getPrefHeight() * 0.3);
                text_total.setPrefHeight(gridTotal.getPrefHeight() * 0.3);
                gridTotal.getChildren().clear();
                gridTotal.add(btn_next, 0, 0, 2, 1);
                gridTotal.add(text_total, 0, 1, 2, 1);
                gridTotal.add(btn_attente, 0, 2);
                gridTotal.add(btn_encaisse, 1, 2);

            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException ex) {
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }
    }

    public void validUpdateCuisine() {

        // Same as validUpdate, but the ticket's table is not changed.
        try {
            if (ticket.getLinesCount() > 0) {
                for (TicketLineInfo line : ticket.getLines()) {
                    if (!line.isNext()) {
                        Double ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht * line.getMultiply());
                        line.setTaxAmount((line.getPrice() - line.getDiscount() - ht) * line.getMultiply());
                    }

                }

                ticket.setLastUpdate(new Date());
                dlSales.updateTicket(ticket, m_App.getInventoryLocation(), null, m_App.getAppUserView().getUser());

                TicketInfo ticketToPrinter = (TicketInfo) ticket.clone();
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            getRemoteAddOrder().updateOrderKitchen(ticketToPrinter);
                        } catch (RemoteException ex) {
                            java.util.logging.Logger.getLogger(Controller.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                        }
                    }
                });

                changeEtatTicket();

                com.telvozo.pos.forms.AppLocal.ticket = null;
                initTicket();
                loadPanier();
                changeTypeAfterOrder();
                gridPane.getChildren().clear();
                gridPane.add(button_caisse, 0, 0);

                // réorganiser la grille du total et ses boutons
                Dimension dimCancel = Toolkit.getDefaultToolkit().getScreenSize();
                gridTotal.setPrefHeight((dimCancel.getHeight() - 55) * 0.3);
                btn_next.setPrefHeight(gridTotal.getPrefHeight() * 0.3);
                text_total.setPrefHeight(gridTotal.getPrefHeight() * 0.3);
                gridTotal.getChildren().clear();
                gridTotal.add(btn_next, 0, 0, 2, 1);
                gridTotal.add(text_total, 0, 1, 2, 1);
                gridTotal.add(btn_attente, 0, 2);
                gridTotal.add(btn_encaisse, 1, 2);

            } else {

                Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException ex) {
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }
    }

    public void validUpdateCaisse() {

        // Moves the ticket to the chosen table, freeing the old one, and prints a recall ticket
        // with a header built from the company data. It then saves through validUpdateCuisine.
        try {


            if (com.telvozo.pos.forms.AppLocal.table != null) {

                if (ticket.getTable() != null) {
                    dlSales.setAvailableTable(ticket.getTable().getId());
                }
                ticket.setTable(com.telvozo.pos.forms.AppLocal.table);

            }

            com.telvozo.pos.printer.PrinterHelper printer = new com.telvozo.pos.printer.PrinterHelper();

            MarqueNFC marqueNF = dlSales.getMarqueNF();

            EnteteInfo entetTicket = new EnteteInfo("", "0", "4.1.20", 0, marqueNF.getCompany(), marqueNF.getAdresse1(),
                    marqueNF.getZipCode(), marqueNF.getCity(), marqueNF.getCountry(), marqueNF.getSiret(), marqueNF.getCodeNAF(), marqueNF.getIntraTVA(),
                    ticket.getDate(), "Commande", ticket.getLinesCount(), ticket.getId(), com.telvozo.pos.forms.AppLocal.header, com.telvozo.pos.forms.AppLocal.footer, "pending", "");

            Decreaser.getInstance(dlSales, ticket.getId(), "Commande", ticket.getNumero_order());

            printer.printRappelTickets(ticket.getNumero_order(), ticket, entetTicket, 0L);

            validUpdateCuisine();
        } catch (BasicException ex) {
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }
    }

    public void validUpdateKitchen() {
        // Moves the table like validUpdateCaisse, prints only the kitchen changes found by
        // prepareTicketCuisineMAJ1, then saves. The order matters: the comparison reads the saved
        // lines, which validUpdateCuisine then overwrites.
        if (com.telvozo.pos.forms.AppLocal.table != null) {

            try {
                if (ticket.getTable() != null) {
                    dlSales.setAvailableTable(ticket.getTable().getId());
                }
            } catch (BasicException ex) {
                com.telvozo.pos.util.LogToFile.log("sever", null, ex);
            }
            ticket.setTable(com.telvozo.pos.forms.AppLocal.table);

        }
        prepareTicketCuisineMAJ1();
        printKitchenTicketsMAJ();
        validUpdateCuisine();


    }

    public void prepareTicketCuisineMAJ1() {
        // Compares the edited ticket with its saved lines to build kitchen update tickets: new
        // lines are marked "add", changed lines "update", and saved lines missing from the ticket
        // go to listDelete. printers receives every printer involved.
        printers.clear();
        productToSend.clear();
        listDelete.clear();

        int i = 0;
        for (TicketLineInfo line : ticket.getLines()) {
            boolean sendProduct;

            if (!line.isDiver()) {
                if (!line.isNext()) {
                    // A line id of -1 means the line was never saved, so it is sent whole when it
                    // or one of its menu products has a printer.
                    if (line.getID() == -1) {

                        sendProduct = false;
                        try {
                            for (ProductTicket product : line.getListProducts()) {
                                if (product.getPrinterID() != -1) {
                                    sendProduct = true;
                                    PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());

                                    addPrinter(printerTmp);
                                }
                            }

                            com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());

                            if (productTmp.getPrinterID() != -1) {
                                sendProduct = true;
                                line.setPrinterID(productTmp.getPrinterID());
                                PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                                addPrinter(printerTmp);
                            }





                            if (sendProduct) {
                                line.setTypeUpdate("add");
                                productToSend.add(line);
                            }



                        } catch (BasicException ex) {
                            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
                        }


                    } else {

                        try {


                            // For a saved line, each menu product is compared with the stored
                            // ones. Products not stored go to listNew, and stored ones whose
                            // ingredients or options differ go to listUpdate.
                            for (ProductTicket product : line.getListProducts()) {
                                int found = -1;
                                for (ProductTicket productExist : dlSales.getProductsTicket(line.getID())) {
                                    if (product.getIdProduct() == productExist.getIdProduct()) {
                                        found = 1;
                                    }
                                }

                                if (found == -1) {
                                    line.getListNew().add(product);
                                    if (product.getPrinterID() != -1) {
                                        PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());

                                        addPrinter(printerTmp);
                                    }
                                } else {

                                    // changeSupplement flags a difference, in either direction,
                                    // between the current and stored ingredients or options that
                                    // concern this product, or a changed option count.
                                    int changeSupplement = 0;

                                    for (ItemOrderInfo ingredient : line.getListIngredients()) {

                                        int foundIngredient = -1;
                                        for (ItemOrderInfo itemOrder : dlSales.getIngredientsTicket(line.getID())) {
                                            if (ingredient.getIdCarte() == itemOrder.getIdCarte() && ingredient.getIdProduct() == itemOrder.getIdProduct() && ingredient.getSupplement() == itemOrder.getSupplement()) {
                                                foundIngredient = 1;
                                            }
                                        }
                                        if (foundIngredient == -1) {
                                            if (ingredient.getIdProduct() == product.getIdProduct()) {
                                                changeSupplement = 1;
                                            }

                                        }
                                    }

                                    for (ItemOrderInfo itemOrder : dlSales.getIngredientsTicket(line.getID())) {
                                        int foundIngredient = -1;
                                        for (ItemOrderInfo ingredient : line.getListIngredients()) {

                                            if (ingredient.getIdCarte() == itemOrder.getIdCarte() && ingredient.getIdProduct() == itemOrder.getIdProduct() && ingredient.getSupplement() == itemOrder.getSupplement()) {
                                                foundIngredient = 1;
                                            }
                                        }
                                        if (foundIngredient == -1) {
                                            if (itemOrder.getIdProduct() == product.getIdProduct()) {
                                                changeSupplement = 1;
                                            }

                                        }
                                    }

                                    for (OptionItemOrder supplement : line.getListSupplements()) {

                                        int foundOption = -1;
                                        int number = 0;

                                        for (OptionItemOrder itemOrder : dlSales.getOptionTicket(line.getID())) {
                                            if (supplement.getIdCarte() == itemOrder.getIdCarte() && supplement.getIdProduct() == itemOrder.getIdProduct() && supplement.getSupplement() == itemOrder.getSupplement()) {
                                                foundOption = 1;
                                                number = itemOrder.getNumberOption();
                                            }
                                        }
                                        if (foundOption == -1 && supplement.getIdProduct() == product.getIdProduct()) {
                                            changeSupplement = 1;

                                        } else {

                                            if (number != supplement.getNumberOption()) {
                                                changeSupplement = 1;
                                            }

                                        }
                                    }


                                    for (OptionItemOrder itemOrder : dlSales.getOptionTicket(line.getID())) {

                                        int foundOption = -1;
                                        for (OptionItemOrder supplement : line.getListSupplements()) {

                                            if (supplement.getIdCarte() == itemOrder.getIdCarte() && supplement.getIdProduct() == itemOrder.getIdProduct() && supplement.getSupplement() == itemOrder.getSupplement()) {
                                                foundOption = 1;
                                            }
                                        }
                                        if (foundOption == -1) {
                                            if (itemOrder.getIdProduct() == product.getIdProduct()) {
                                                changeSupplement = 1;
                                            }

                                        }
                                    }

                                    if (changeSupplement == 1) {
                                        line.getListUpdate().add(product);
                                        if (product.getPrinterID() != -1) {
                                            PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());

                                            addPrinter(printerTmp);
                                        }
                                    }
                                }
                            }

                            // Stored products no longer on the line go to the line's own delete
                            // list.
                            for (ProductTicket productExist : dlSales.getProductsTicket(line.getID())) {
                                int found = -1;
                                for (ProductTicket product : line.getListProducts()) {
                                    if (product.getIdProduct() == productExist.getIdProduct()) {
                                        found = 1;
                                    }
                                }

                                if (found == -1) {
                                    line.getListDelete().add(productExist);
                                    if (productExist.getPrinterID() != -1) {
                                        PrinterInfo printerTmp = dlSales.getPrinterByID(productExist.getPrinterID());

                                        addPrinter(printerTmp);
                                    }
                                }
                            }


                            // change flags a line-level difference in ingredients or options in
                            // either direction, a changed option count or, below, a changed
                            // quantity.
                            int change = 0;

                            for (ItemOrderInfo ingredient : line.getListIngredients()) {

                                int found = -1;

                                for (ItemOrderInfo itemOrder : dlSales.getIngredientsTicket(line.getID())) {

                                    if (ingredient.getIdCarte() == itemOrder.getIdCarte() && ingredient.getIdProduct() == itemOrder.getIdProduct() && ingredient.getSupplement() == itemOrder.getSupplement()) {
                                        found = 1;

                                    }

                                }

                                if (found == -1) {
                                    change = 1;

                                }

                            }


                            for (ItemOrderInfo itemOrder : dlSales.getIngredientsTicket(line.getID())) {
                                int found = -1;
                                for (ItemOrderInfo ingredient : line.getListIngredients()) {

                                    if (ingredient.getIdCarte() == itemOrder.getIdCarte() && ingredient.getIdProduct() == itemOrder.getIdProduct() && ingredient.getSupplement() == itemOrder.getSupplement()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {

                                    change = 1;
                                }
                            }


                            for (OptionItemOrder supplement : line.getListSupplements()) {

                                int found = -1;
                                int number = 0;
                                for (OptionItemOrder itemOrder : dlSales.getOptionTicket(line.getID())) {
                                    if (supplement.getIdCarte() == itemOrder.getIdCarte() && supplement.getIdProduct() == itemOrder.getIdProduct() && supplement.getSupplement() == itemOrder.getSupplement()) {
                                        found = 1;
                                        number = itemOrder.getNumberOption();
                                    }
                                }

                                if (found == -1) {

                                    change = 1;

                                } else {

                                    if (number != supplement.getNumberOption()) {
                                        change = 1;
                                    }
                                }
                            }


                            for (OptionItemOrder itemOrder : dlSales.getOptionTicket(line.getID())) {

                                int found = -1;
                                for (OptionItemOrder supplement : line.getListSupplements()) {

                                    if (supplement.getIdCarte() == itemOrder.getIdCarte() && supplement.getIdProduct() == itemOrder.getIdProduct() && supplement.getSupplement() == itemOrder.getSupplement()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {

                                    change = 1;
                                }
                            }


                            TicketLineInfo oldTcketLine = dlSales.getTicketLineById(line.getID());

                            if (oldTcketLine.getMultiply() != line.getMultiply()) {
                                change = 1;
                            }

                            // A changed line is sent only when its product has a kitchen printer.
                            sendProduct = false;

                            if (change == 1) {
                                com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());

                                if (productTmp.getPrinterID() != -1) {
                                    sendProduct = true;

                                    line.setPrinterID(productTmp.getPrinterID());
                                    PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());


                                    addPrinter(printerTmp);

                                }
                            }

                            // Any change marks the line "update" and queues it.
                            if (line.getListDelete().size() > 0 || line.getListNew().size() > 0 || line.getListUpdate().size() > 0 || sendProduct) {
                                line.setTypeUpdate("update");
                                com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                                if (productTmp.getPrinterID() != -1) {
                                    line.setPrinterID(productTmp.getPrinterID());
                                    PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());

                                    addPrinter(printerTmp);
                                }

                                productToSend.add(line);

                            }
                        } catch (BasicException ex) {
                            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
                        }

                    }
                } else if (productToSend.size() > 0) {
                    if (!productToSend.get(productToSend.size() - 1).isNext()) {
                        TicketLineInfo linePrevious = new TicketLineInfo();
                        linePrevious.setNext(true);
                        productToSend.add(linePrevious);
                    }
                } else {
                    TicketLineInfo linePrevious = new TicketLineInfo();
                    linePrevious.setNext(true);
                    productToSend.add(linePrevious);
                }
                i++;
            }
        }


        try {
            // Saved lines that are not separators, whose product has a printer and that no longer
            // appear in the ticket go to listDelete, and their printer is added.
            for (TicketLineInfo ticketLineInfo : dlSales.getTicketLine(ticket.getId())) {
                if (!ticketLineInfo.isDiver() && !ticketLineInfo.isNext()) {
                    com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(ticketLineInfo.getProductID());
                    if (productTmp.getPrinterID() != -1) {
                        int found = -1;
                        for (TicketLineInfo l : ticket.getLines()) {
                            if (ticketLineInfo.getID() == l.getID()) {
                                found = 1;
                            }
                        }
                        if (found == -1) {

                            ticketLineInfo.setPrinterID(productTmp.getPrinterID());
                            listDelete.add(ticketLineInfo);
                            if (productTmp.getPrinterID() != -1) {
                                PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());

                                addPrinter(printerTmp);
                            }
                        }

                    }
                }
            }

        } catch (BasicException ex) {
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }

    }

    public void printKitchenTicketsMAJ() {

        // Prints the update tickets built by prepareTicketCuisineMAJ1, including the deleted
        // lines.
        com.telvozo.pos.printer.PrinterHelper printer = new com.telvozo.pos.printer.PrinterHelper();
        Decreaser.getInstance(dlSales, ticket.getId(), "Ticket cuisine", ticket.getNumero_order());
        printer.printKitchenTicketsMAJ1(ticket, ticket.getType(), printers, productToSend, listDelete, printFond, isSeparate, displayNumOrder, displayNameServeur);

    }

    public void validLV() {
        // Asks for the delivery person, payment type and time, then saves the delivery with the
        // current customer and address.
        if (ticket.getLinesCount() > 0) {
            try {
                listLivreurs = dlSales.getLivreurs();
                final String fxmlFile = "/fxml/popUp_livraison.fxml";
                final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                final Parent rootNode = (Parent) loader.load();
                final popLivraisonController controller = (popLivraisonController) loader.getController();
                final Scene scenePop = new Scene(rootNode, 500, 300);
                scenePop.getStylesheets().add("/styles/styles.css");
                final Stage modalStage = new Stage();
                modalStage.setScene(scenePop);
                modalStage.setTitle("Livraison");
                modalStage.setResizable(false);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                controller.init(m_App, modalStage, listLivreurs, null, null, null, false);

                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                        Object[] result = controller.getResult();
                        // Result layout: [0] delivery person, [1] payment type, [2] time, [3]
                        // confirmed.
                        if ((Boolean) result[3]) {
                            String typePayment = (String) result[1];
                            LivreurInfo livreur = (LivreurInfo) result[0];
                            String time = (String) result[2];
                            ticket.setCustomer(customer);
                            saveOrderLivraison(ticket, livreur, time, typePayment, address);
                        }
                    }
                });
            } catch (IOException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }

        }

    }

    public void validUpdateLV() {
        // Same pop-up, prefilled with the ticket's delivery person, time and payment mode, then
        // updateOrderLivraison.
        if (ticket.getLinesCount() > 0) {
            try {
                listLivreurs = dlSales.getLivreurs();
                final String fxmlFile = "/fxml/popUp_livraison.fxml";
                final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                final Parent rootNode = (Parent) loader.load();
                final popLivraisonController controller = (popLivraisonController) loader.getController();
                final Scene scenePop = new Scene(rootNode, 500, 300);
                scenePop.getStylesheets().add("/styles/styles.css");
                final Stage modalStage = new Stage();
                modalStage.setScene(scenePop);
                modalStage.setTitle("Livraison");
                modalStage.setResizable(false);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                controller.init(m_App, modalStage, listLivreurs, ticket.getLivreur(), ticket.getTempsLv(), ticket.getModePayment(), true);
                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                        Object[] result = controller.getResult();
                        if ((Boolean) result[3]) {
                            String typePayment = (String) result[1];
                            LivreurInfo livreur = (LivreurInfo) result[0];
                            String time = (String) result[2];
                            updateOrderLivraison(ticket, livreur, time, typePayment);
                        }
                    }
                });
            } catch (IOException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }

        }

    }

    public void saveOrderLivraison(TicketInfo ticket, final LivreurInfo livreur, String temps, String modePayment, AddressInfo address) {

        // Saves a new delivery as pending: per-unit net and tax, order number, kitchen
        // preparation, delivery data and save; delivery and kitchen tickets then print in the
        // background, and the screen returns to the sales panel. address must not be null, because
        // its id is stored.
        int numberOrder = 0;
        try {
            if (ticket.getLinesCount() > 0) {
                Double ht;
                for (TicketLineInfo line : ticket.getLines()) {

                    if (!line.isNext()) {
                        ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht * line.getMultiply());
                        line.setTaxAmount((line.getPrice() - line.getDiscount() - ht) * line.getMultiply());
                    }

                }
                // The order number is taken, and the counter advanced, as in encaisserOrder.
                numberOrder = dlSales.getumberOrder();
                ticket.setNumero_order(numberOrder);
                ticket.setNumero_order(numberOrder);
                dlSales.incrementNumber(numberOrder + 1);
                prepareTicketCuisine();

                ticket.setLivreur(livreur);
                System.out.println("++++++++++++++++++++++++ address lv : " + address);
                ticket.setAddress(address.getId());
                ticket.setTempsLv(temps);
                ticket.setModePayment(modePayment);
                ticket.setType("En Livraison");
                boolean serveur = false;
                if (m_App.getProperties().getProperty("call.center") != null && "yes".equals(m_App.getProperties().getProperty("call.center")) && "client".equals(m_App.getProperties().getProperty("type.caisse").toLowerCase())) {
                    serveur = false;
                } else {
                    serveur = true;
                }

                dlSales.saveTicketAttente(ticket, m_App.getInventoryLocation(), serveur);
                MarqueNFC marqueNF = dlSales.getMarqueNF();
                // Header for the delivery ticket, built from the company data.
                final EnteteInfo entetTicket = new EnteteInfo("", "0", "4.1.20", 0,
                        marqueNF.getCompany(),
                        marqueNF.getAdresse1(),
                        marqueNF.getZipCode(),
                        marqueNF.getCity(),
                        marqueNF.getCountry(),
                        marqueNF.getSiret(),
                        marqueNF.getCodeNAF(),
                        marqueNF.getIntraTVA(),
                        ticket.getDate(), "Commande", ticket.getLinesCount(), ticket.getId(), AppLocal.header, AppLocal.footer, "pending", "");

                ticket.setType("En Livraison");
                ticket.setModePayment(modePayment);

                // Copies for the background tasks, as in encaisserOrder.
                final TicketInfo ticketToPrinter = (TicketInfo) ticket.clone();
                final List<PrinterInfo> printersToSend = new ArrayList<>(printers);
                final List<TicketLineInfo> linesToSend = new ArrayList<>(productToSend);

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            getRemoteAddOrder().addOrderKitchen(ticketToPrinter);

                        } catch (RemoteException ex) {
                            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                });
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PrinterHelper printer = new PrinterHelper();
                        Decreaser.getInstance(dlSales, ticketToPrinter.getId(), "Ticket Livraison", ticketToPrinter.getNumero_order());
                        printer.printLivraisonTickets(ticketToPrinter.getNumero_order(), ticketToPrinter, address, livreur, "", entetTicket);
                        // Kitchen tickets carry the type label "En livraison".
                        printKitchen("En livraison", ticketToPrinter, printersToSend, linesToSend);
                    }
                });

                initTicket();
                loadPanier();
                loadAfterLV();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException | SQLException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void updateOrderLivraison(TicketInfo ticket, final LivreurInfo livreur, String temps, String modePayment) {

        // Updates a delivery: per-unit amounts, kitchen preparation from the whole ticket, new
        // time, payment and delivery person, then reprints and notifies the kitchen screen.
        // livreur must not be null, because its id is stored.
        try {
            if (ticket.getLinesCount() > 0) {
                Double ht;
                for (TicketLineInfo line : ticket.getLines()) {

                    if (!line.isNext()) {
                        ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht * line.getMultiply());
                        line.setTaxAmount((line.getPrice() - line.getDiscount() - ht) * line.getMultiply());
                    }

                }
                prepareTicketCuisine();
                ticket.setTempsLv(temps);
                ticket.setModePayment(modePayment);
                ticket.setBipper(0);
                ticket.setLastUpdate(new Date());
                dlSales.updateTicket(ticket, m_App.getInventoryLocation(), livreur.getId(), m_App.getAppUserView().getUser());

                final EnteteInfo enteteTicket = dlSales.getEnteteByTicket(ticket.getId());
                ticket.setType("En Livraison");
                ticket.setModePayment(modePayment);

                final TicketInfo ticketToPrinter = (TicketInfo) ticket.clone();
                final List<PrinterInfo> printersToSend = new ArrayList<>(printers);
                final List<TicketLineInfo> linesToSend = new ArrayList<>(productToSend);

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            getRemoteAddOrder().updateOrderKitchen(ticketToPrinter);

                        } catch (RemoteException ex) {
                            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                });
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PrinterHelper printer = new PrinterHelper();
                        Decreaser.getInstance(dlSales, ticketToPrinter.getId(), "Ticket Livraison", ticketToPrinter.getNumero_order());
                        // Prints with the address field loaded by loadTicketMAJLV.
                        printer.printLivraisonTickets(ticketToPrinter.getNumero_order(), ticketToPrinter, address, livreur, "", enteteTicket);
                        printKitchen("En livraison", ticketToPrinter, printersToSend, linesToSend);
                    }
                });

                initTicket();
                loadPanier();
                loadAfterLV();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    
    public void loadAfterLV() {
        // Ends delivery work: the sales panel and full total block come back, the delivery ids and
        // tickets in AppLocal are cleared, the customer, address and last order are forgotten, and
        // the default order type is restored.
        gridPane.getChildren().clear();
        gridPane.add(button_caisse, 0, 0);
        loadPaneGridTotal();
        AppLocal.Client_ID = -1;
        AppLocal.Address_ID = -1;
        AppLocal.demandeLivraison = false;
        AppLocal.ticketLivraison = null;
        AppLocal.ticketLV = null;
        customer = null;
        address = null;
        lastOrder = null;
        changeTypeAfterOrder();
    }

    public void cancelOrderLV() {
        // Like loadAfterLV, but AppLocal.ticketLV and the order type are kept; the loadX callers
        // set the type themselves.
        gridPane.getChildren().clear();
        gridPane.add(button_caisse, 0, 0);
        loadPaneGridTotal();
        AppLocal.Client_ID = -1;
        AppLocal.Address_ID = -1;
        AppLocal.demandeLivraison = false;
        AppLocal.ticketLivraison = null;
        customer = null;
        address = null;
        lastOrder = null;
    }
    public void showMap() {
        // Shows the route from the restaurant to the delivery address in a web view. It first
        // warns when the restaurant address cannot be geocoded or is not configured.
        if (AppLocal.addressResto != null
                && (AppLocal.lat == null || AppLocal.lon == null)) {
            LatLng m_latlng = AddressFinderHelper.localizationAddressResto(AppLocal.addressResto);
            if (m_latlng == null) {
                new NotifyWindow(new JFrame(), NotifyType.WARNING_NOTIFICATION, "Votre adresse ne peut pas être géolocaliser. ", 1500, NPosition.CENTER);
            }
        } else if (AppLocal.addressResto == null || AppLocal.addressResto.isEmpty()) {
            new NotifyWindow(new JFrame(), NotifyType.WARNING_NOTIFICATION, "Merci de configurer votre adresse de restaurant dans paramètres.", 1500, NPosition.CENTER);
        }

        // The route needs loaded coordinates, stored restaurant coordinates, a customer address
        // and a restaurant address.
        if (lat != 0.0 && lon != 0.0 && AppLocal.lat != null && !AppLocal.lat.isEmpty() && AppLocal.lon != null && !AppLocal.lon.isEmpty()
                && address.getAddress() != null && !address.getAddress().isEmpty() 
                && AppLocal.addressResto!=null) {
           
            List<Point> points = client.getDirectionLatLon(Double.parseDouble(AppLocal.lat), Double.parseDouble(AppLocal.lon), address.getLat(), address.getLon());

            if (points != null) {
                // The last route point is drawn as the start marker and the first as the end
                // marker.
                double latSrc = points.get(points.size() - 1).getLat();
                double lonSrc = points.get(points.size() - 1).getLon();
                double latDest = points.get(0).getLat();
                double lonDest = points.get(0).getLon();
                final Group group = new Group();
                final Scene sceneMap = new Scene(group, 600, 500);
                final WebView webView = new WebView();
                group.getChildren().add(webView);

                webView.setMinSize(600, 500);
                webView.setMaxSize(600, 500);
                final WebEngine webEngine = webView.getEngine();

                // The page is built as one string: map setup, the route points as a JavaScript
                // array, two markers, bounds fitted to them and a polyline, with the maps script
                // calling initMap once it has loaded.
                String webMapHTML = "<!DOCTYPE html>"
                        + "<html><head>"
                        + "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\">"
                        + "    <meta charset=\"utf-8\">"
                        + "    <style>"
                        + "html, body {"
                        + "height: 100%;"
                        + " width: 100%;"
                        + " margin: 0;"
                        + "padding: 0;"
                        + "};"
                        + "  #map {"
                        + "height: 100%;"
                        + " width: 100%;"
                        + " overflow:visible"
                        + "}"
                        + "</style>"
                        + "  </head>"
                        + "  <body>"
                        + "<div id=\"map\" style=\"width:100%;height:100%\"></div>"
                        + "<script>"
                        + "var map;"
                        + "function initMap() {"
                        + "  map = new google.maps.Map(document.getElementById('map'), {"
                        + " zoom: 4,"
                        + " mapTypeId: google.maps.MapTypeId.ROADMAP,"
                        + " mapTypeControl: false,"
                        + "streetViewControl: false,"
                        + "zoomControlOptions: {"
                        + "style: google.maps.ZoomControlStyle.LARGE,"
                        + "position: google.maps.ControlPosition.RIGHT_BOTTOM"
                        + "},"
                        + "    center: {lat: 48.8588589, lng: 2.3470599}"
                        + "  });"
                        + "  var itinerary = [";

                // Each route point becomes one array entry.
                for (Point point : points) {
                    webMapHTML = webMapHTML + "{lat: " + point.getLat() + ", lng: " + point.getLon() + "},";
                }

                webMapHTML = webMapHTML + "];"
                        + "var fromPin = new google.maps.MarkerImage("
                        + "\"http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%E2%80%A2|4AA3CF\","
                        + "        new google.maps.Size(21, 34),"
                        + "        new google.maps.Point(0,0),"
                        + "        new google.maps.Point(10, 34));";

                webMapHTML = webMapHTML + "var toPin = new google.maps.MarkerImage("
                        + "\"http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%E2%80%A2|E67E22\","
                        + "        new google.maps.Size(21, 34),"
                        + "        new google.maps.Point(0,0),"
                        + "        new google.maps.Point(10, 34));";

                webMapHTML = webMapHTML + "new google.maps.Marker({position: {lat: " + latSrc + ", lng: " + lonSrc + "},map: map, icon: fromPin});";
                webMapHTML = webMapHTML + "new google.maps.Marker({position: {lat: " + latDest + ", lng: " + lonDest + "},map: map, icon: toPin});";

                webMapHTML = webMapHTML + "var bounds = new google.maps.LatLngBounds();"
                        + "bounds.extend(new google.maps.LatLng(" + latSrc + "," + lonSrc + "));"
                        + "bounds.extend(new google.maps.LatLng(" + latDest + "," + lonDest + "));"
                        + "map.fitBounds(bounds);";

                webMapHTML = webMapHTML + "  var path = new google.maps.Polyline({"
                        + "    path: itinerary,"
                        + "    geodesic: true,"
                        + "    strokeColor: '#00B3FD',"
                        + "    strokeWeight: 4.2"
                        + "  });"
                        + "  path.setMap(map); "
                        + "setTimeout(function(){google.maps.event.trigger(map, 'resize');}, 500); "
                        + "\tgoogle.maps.event.addDomListener(window, 'resize', function() {"
                        + "\t\tgoogle.maps.event.trigger(map, 'resize');"
                        + "\t});"
                        + "}"
                        + "</script>"
                        + "<script async defer src=\"https://maps.googleapis.com/maps/api/js?callback=initMap\"></script>"
                        + "</body></html>";

                // The pop-up shows the page in a fixed 600 × 500 window.
                webEngine.loadContent(webMapHTML);
                final Stage modalStage = new Stage();

                modalStage.setScene(sceneMap);
                modalStage.setTitle("Map");
                modalStage.setResizable(false);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                    }
                });

            }

        }
    }

    public void loadLastOrder() {
        // After confirmation, starts a new ticket with the last order's lines and discount, marked
        // unpaid. The line objects are those of lastOrder.
        if (lastOrder != null) {
            try {
                final String fxmlFile = "/fxml/popUp_initOrder.fxml";
                final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                final Parent rootNode = (Parent) loader.load();
                final InitOrderController controller = (InitOrderController) loader.getController();
                final Scene scenePop = new Scene(rootNode, 400, 150);
                scenePop.getStylesheets().add("/styles/styles.css");
                final Stage modalStage = new Stage();
                modalStage.setResizable(false);
                modalStage.setScene(scenePop);
                modalStage.setTitle("Dupliquer commande");
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);

                controller.init(modalStage, "Voulez-vous dupliquer votre derniere commande?");
                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                        boolean result = controller.getResult();

                        if (result) {
                            initTicket();
                            ticket.setLines(lastOrder.getLines());
                            ticket.setDiscount(lastOrder.getDiscount());
                            for (TicketLineInfo line : ticket.getLines()) {
                                line.setPaid(false);
                                line.setUnits_paid(0.0);

                            }
                            loadPanier();
                        }
                    }
                });

            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            }

        }

    }

    public String printPrice(final double price) {
        // Zero or negative prices give an empty string.
        if (price > 0) {
            return Formats.CURRENCY.formatValue(price);
        } else {
            return "";
        }

    }

    public String printQuantity(final double multiply) {
        // Same rule as printMultiply.
        if (multiply == Math.round(multiply)) {
            return Formats.INT.formatValue(multiply);
        } else {
            return Formats.DOUBLE.formatValue(multiply);
        }

    }

    private boolean printAllproduct(TicketInfo ticket) throws BasicException {
        // Writes each line's printer id from the database (-1 for lines with isDiver), then tells
        // whether any line or menu item has a printer.
        boolean printAll = false;
        ProductInfoExt productDB;
        for (TicketLineInfo product : ticket.getLines()) {
            if (product.isDiver()) {
                product.setPrinterID(-1);
            } else {
                productDB = dlSales.getProductInfoById(product.getProductID());
                product.setPrinterID(productDB.getPrinterID());
            }

        }
        for (TicketLineInfo product : ticket.getLines()) {
            if (product.getPrinterID() != -1) {
                printAll = true;
                break;
            } else {
                for (ProductTicket item : product.getListProducts()) {
                    if (item.getPrinterID() != -1) {
                        printAll = true;
                        break;
                    }
                }
            }
        }
        return printAll;
    }

    private void addPrinter(PrinterInfo printerTmp) {

        // Adds the printer unless one with the same id is already listed.
        int found = -1;
        for (PrinterInfo printer : printers) {
            if (printer.getId() == printerTmp.getId()) {
                found = 1;

            }
        }
        if (found == -1) {
            printers.add(printerTmp);
        }
    }

    public void reloadCategories() throws BasicException {
        // Rebuilds the grid, then highlights the current category again and shows its products.
        categories = dlSales.getRootCategories();
        loadCategories();
        if (currentCategory != null) {
            btnsCategory.get(currentCategory.getID()).getBouton().setStyle("-fx-background-color: #6597d1;");
            loadProduct(currentCategory.getID());
        }
    }

	private void loadPaneCatalog() throws BasicException {
		// Lays out the catalog area for the licence and reads the order types and discounts.
		// Retail gets an optional scale pane, a two-row total block, the take-away type and a
		// barcode row. Other licences get an optional QR row, the start type from
		// AppLocal.modeOrder and an order-type column.
		first_pane_catalog.getChildren().clear();
		if ("venteDetail".equals(AppLocal.licence)) {
			if (this.isBalanceConnected) {
				// With a scale, the scale pane takes 20% of the width and the categories 80%.
				pane_balance.setPrefWidth(pane_catalog.getPrefWidth() * 0.2);
				pane_categories.setPrefWidth(pane_catalog.getPrefWidth() * 0.8);
				first_pane_catalog.add(pane_balance, 0, 0);
				first_pane_catalog.add(pane_categories, 1, 0);
			} else {
				pane_categories.setPrefWidth(pane_catalog.getPrefWidth());
				first_pane_catalog.add(pane_categories, 0, 0);
			}
			// Total block: 20% of the screen height minus 55 px, half for the total text and half
			// for the pay button.
			gridTotal.setPrefHeight((dim.getHeight() - 55) * 0.20);
			text_total.setPrefHeight(gridTotal.getPrefHeight() * 0.50);
			btn_encaisse.setPrefHeight(gridTotal.getPrefHeight() * 0.50);
			btn_encaisse.setPrefWidth(gridTotal.getPrefWidth());
			gridTotal.getChildren().clear();
			gridTotal.add(text_total, 0, 0);
			gridTotal.add(btn_encaisse, 0, 1);

			this.typeOrder = "A Emporter";
			this.categories = dlSales.getRootCategories();

			pane_label_qte.getChildren().clear();
			// quantity row with the barcode scanner field
			label_qte.setPrefWidth(widthPane_label_qte * 0.55);
			jTextFieldBarCodeScanner.setPrefWidth(widthPane_label_qte * 0.05);
			btn_bar.setPrefWidth(widthPane_label_qte * 0.40);
			pane_label_qte.add(label_qte, 0, 0);
			pane_label_qte.add(jTextFieldBarCodeScanner, 1, 0);
			pane_label_qte.add(btn_bar, 2, 0);

		} else {
			pane_label_qte.getChildren().clear();
			// The same split is used for the QR field when QR scanning is on; otherwise the label
			// takes the whole row.
			if (scanQR) {
				label_qte.setPrefWidth(widthPane_label_qte * 0.55);
				jTextFieldQRCodeScanner.setPrefWidth(widthPane_label_qte * 0.05);
				btn_qr.setPrefWidth(widthPane_label_qte * 0.40);
				pane_label_qte.add(label_qte, 0, 0);
				pane_label_qte.add(jTextFieldQRCodeScanner, 1, 0);
				pane_label_qte.add(btn_qr, 2, 0);
			} else {
				label_qte.setPrefWidth(widthPane_label_qte);
				pane_label_qte.add(label_qte, 0, 0);
			}

			this.categories = dlSales.getRootCategories();
			// reset default order
			this.typeOrder = AppLocal.modeOrder == null ? "Sur Place" : AppLocal.modeOrder;

			// Type column 20% of the width and categories 80%.
			button_order.setPrefWidth(pane_catalog.getPrefWidth() * 0.2);
			pane_categories.setPrefWidth(pane_catalog.getPrefWidth() * 0.8);
			first_pane_catalog.add(button_order, 0, 0);
			first_pane_catalog.add(pane_categories, 1, 0);

			// generate gridPane choice type order
			listButton.add(button_sp);
			// Sit-in and take-away are always offered. Delivery needs the "livraison" licence, and
			// the other types need their order.* property.
			listButton.add(button_emp);

			// Discounts start at 0 and are parsed only for the types offered. A non-numeric value
			// makes parseDouble throw, and nothing here catches it.
			this.discountSp = 0;
			this.discountEmp = 0;
			this.discountLv = 0;
			this.discountBar = 0;
			this.discountTerasse = 0;
			this.discountHH = 0;

			if (m_App.getProperties().getProperty("discount.sp") != null
					&& !m_App.getProperties().getProperty("discount.sp").isEmpty()) {
				this.discountSp = Double.parseDouble(m_App.getProperties().getProperty("discount.sp"));
			}
			if (m_App.getProperties().getProperty("discount.emp") != null
					&& !m_App.getProperties().getProperty("discount.emp").isEmpty()) {
				this.discountEmp = Double.parseDouble(m_App.getProperties().getProperty("discount.emp"));
			}

			if ("livraison".equals(AppLocal.licence)) {
				listButton.add(button_lv);
				if (m_App.getProperties().getProperty("discount.lv") != null
						&& !m_App.getProperties().getProperty("discount.lv").isEmpty()) {
					this.discountLv = Double.parseDouble(m_App.getProperties().getProperty("discount.lv"));
				}
			}

			if (m_App.getProperties().getProperty("order.bar") != null
					&& "yes".equals(m_App.getProperties().getProperty("order.bar"))) {
				listButton.add(button_bar);
				if (m_App.getProperties().getProperty("discount.bar") != null
						&& !m_App.getProperties().getProperty("discount.bar").isEmpty()) {
					this.discountBar = Double.parseDouble(m_App.getProperties().getProperty("discount.bar"));
				}
			}

			if (m_App.getProperties().getProperty("order.terasse") != null
					&& "yes".equals(m_App.getProperties().getProperty("order.terasse"))) {
				listButton.add(button_terasse);
				if (m_App.getProperties().getProperty("discount.terasse") != null
						&& !m_App.getProperties().getProperty("discount.terasse").isEmpty()) {
					this.discountTerasse = Double.parseDouble(m_App.getProperties().getProperty("discount.terasse"));
				}
			}

			if (m_App.getProperties().getProperty("order.happyHour") != null
					&& "yes".equals(m_App.getProperties().getProperty("order.happyHour"))) {
				listButton.add(button_happy);
				if (m_App.getProperties().getProperty("discount.HappyHour") != null
						&& !m_App.getProperties().getProperty("discount.HappyHour").isEmpty()) {
					this.discountHH = Double.parseDouble(m_App.getProperties().getProperty("discount.HappyHour"));
				}
			}

			heightType = (int) (AppVarUtils.getScreenDimension().getHeight() * 0.4);
			// generate order type GridPane
			button_order.getChildren().clear();
			// Each button gets an equal share of the height; for example 432 px for four buttons
			// gives 108 px each.
			int j = 0;
			for (Button button : listButton) {
				double heightButton = 1.0 / listButton.size();
				button.setPrefHeight(heightType * heightButton);
				button_order.add(button, 0, j++);
			}

			// affichage du bloc total
			this.loadPaneGridTotal();
		}
	}

	private void loadPaneGridTotal() {
		// Normal total block: 30% of the screen height minus 55 px, split into next 30%, total 30%
		// and pay 40%, with the pay button 70% of the width minus 5 px. Example on a 1080 px
		// screen: 307.5 px, so 92.25, 92.25 and 123 px.
		gridTotal.setPrefHeight((dim.getHeight() - 55) * 0.30);
		btn_next.setPrefHeight(gridTotal.getPrefHeight() * 0.30);
		text_total.setPrefHeight(gridTotal.getPrefHeight() * 0.30);
		btn_encaisse.setPrefHeight(gridTotal.getPrefHeight() * 0.40);
		btn_encaisse.setPrefWidth(gridTotal.getPrefWidth() * 0.70 - 5);
		gridTotal.getChildren().clear();

		gridTotal.add(btn_next, 0, 0,2,1);
		gridTotal.add(text_total, 0, 1,2,1);
		gridTotal.add(btn_attente, 0, 2);
		gridTotal.add(btn_encaisse, 1, 2);
	}
	
	private void loadPaneGridTotalLVMAJ() {
		// Reduced block for deliveries and edits: 18%, rounded (1025 × 0.18 = 184.5 gives 185 px),
		// with only the next button and the total.
		gridTotal.setPrefHeight(Math.round((dim.getHeight() - 55) * 0.18));
		btn_next.setPrefHeight(gridTotal.getPrefHeight() * 0.50);
		text_total.setPrefHeight(gridTotal.getPrefHeight() * 0.50);
		btn_encaisse.setPrefWidth(gridTotal.getPrefWidth());
		gridTotal.getChildren().clear();

		gridTotal.add(btn_next, 0, 0);
		gridTotal.add(text_total, 0, 1);
	}

	public void loadButtonCaisse() throws BasicException {
		
		// Builds the left column from the licence and the user's permissions. The discount and
		// drawer buttons need their permission and the edit button a role other than "2"; retail
		// has no plan or order-tracking button.
		this.has_discount_permission = dlAdmin.hasPermission(m_App.getAppUserView().getUser().getId(), DISCOUNT_PERMISSION);
		this.has_drawer_permission = dlAdmin.hasPermission(m_App.getAppUserView().getUser().getId(), DRAWER_PERMISSION);

		this.buttonsCaisse.clear();
		if ("venteDetail".equals(AppLocal.licence)) {
			this.buttonsCaisse.add(btn_new);

			this.buttonsCaisse.add(btn_customer);
			if(has_discount_permission) {
				this.buttonsCaisse.add(btn_discount);
			}
			if(has_drawer_permission) {
				this.buttonsCaisse.add(btn_drawer);
			}
			this.buttonsCaisse.add(btn_rappel);

			if (!"2".equals(m_App.getAppUserView().getUser().getRole())) {
				this.buttonsCaisse.add(btn_edition);
			}

			this.buttonsCaisse.add(btn_invoice);
			this.buttonsCaisse.add(btn_cb);
			this.buttonsCaisse.add(btn_cash);
		} else {
			this.buttonsCaisse.add(btn_new);
			this.buttonsCaisse.add(button_plan);
			this.buttonsCaisse.add(btn_customer);
			this.buttonsCaisse.add(btn_suivi);
			if(has_discount_permission) {
				this.buttonsCaisse.add(btn_discount);
			}
			if(has_drawer_permission) {
				this.buttonsCaisse.add(btn_drawer);
			}
			this.buttonsCaisse.add(btn_rappel);
			if (!"2".equals(m_App.getAppUserView().getUser().getRole())) {
				this.buttonsCaisse.add(btn_edition);
			}
			this.buttonsCaisse.add(btn_invoice);
			this.buttonsCaisse.add(btn_cb);
			this.buttonsCaisse.add(btn_cash);
		}
		
		this.button_caisse.getChildren().clear();
		// The buttons share the screen height minus 55 px equally; for example 1025 / 10 = 102.5
		// px each.
		double heightBtn = (dim.getHeight() - 55) / this.buttonsCaisse.size();
		for (int i = 0; i < this.buttonsCaisse.size(); i++) {
			this.buttonsCaisse.get(i).setPrefHeight(heightBtn);
			this.button_caisse.add(this.buttonsCaisse.get(i), 0, i);
		}
		
	}

	public void edit() {
		// Toggles edition mode and its button label.
		if (mode_edition) {
			mode_edition = false;
			btn_edition.setText("Activer \n Edition");
		} else {
			mode_edition = true;
			btn_edition.setText("Désactiver \n Edition");
		}
	}

	private void laodPopUpSizeProduct(ProductInfoExt product) {
		// Sets the price for the order type and opens the options pop-up. Products with several
		// sizes first go through a size pop-up.
		if (product.isMany_size()) {
			List<ProductSizeInfo> listSizes = new ArrayList<>();
			// Junior, senior and mega are always offered; size1 to size3 from the product are
			// added only when configured.
			listSizes.add(new ProductSizeInfo("junior", "junior", product.getPrice_junior(), product.getPrice_sp_junior(),
					product.getPrice_emp_junior(), product.getPrice_lv_junior(), product.getPrice_bar_junior(),
					product.getPrice_terasse_junior(), product.getPrice_happy_junior(), product.getID()));
			listSizes.add(new ProductSizeInfo("senior", "senior", product.getPrice_senior(), product.getPrice_sp_senior(),
					product.getPrice_emp_senior(), product.getPrice_lv_senior(), product.getPrice_bar_senior(),
					product.getPrice_terasse_senior(), product.getPrice_happy_senior(), product.getID()));
			listSizes.add(new ProductSizeInfo("mega", "mega", product.getPrice_mega(), product.getPrice_sp_mega(),
					product.getPrice_emp_mega(), product.getPrice_lv_mega(), product.getPrice_bar_mega(),
					product.getPrice_terasse_mega(), product.getPrice_happy_mega(), product.getID()));

			for (ProductSizeInfo productSizeItem : product.getListSizes()) {
				if (productSizeItem.getName().equals("size1") && existSize1) {
					listSizes.add(productSizeItem);
				}
				if (productSizeItem.getName().equals("size2") && existSize2) {
					listSizes.add(productSizeItem);
				}
				if (productSizeItem.getName().equals("size3") && existSize3) {
					listSizes.add(productSizeItem);
				}
			}
			sizeProductController controller;
			try {
				String fxmlFile = "/fxml/popUp_size.fxml";
				FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
				Parent rootNode = loader.load();
				controller = (sizeProductController) loader.getController();
				Scene scenePop = new Scene(rootNode, 500, 200);
				scenePop.getStylesheets().add("/styles/styles.css");
				final Stage modalStage = new Stage();
				modalStage.setTitle("choisir la taille produit");
				modalStage.setResizable(false);
				modalStage.setScene(scenePop);
				modalStage.initOwner(scene.getWindow());
				modalStage.initModality(Modality.APPLICATION_MODAL);
				modalStage.initStyle(StageStyle.UTILITY);
				modalStage.setAlwaysOnTop(true);
				controller.init(modalStage, listSizes);
				modalStage.show();
				AppLocal.listPopUp.add(modalStage);
				modalStage.setOnHidden(new EventHandler<WindowEvent>() {
					@Override
					public void handle(WindowEvent event) {
						AppLocal.listPopUp.remove(modalStage);
						try {
							Object[] result = controller.getResult();
							// Result layout: [0] chosen size, [1] confirmed. With per-type prices
							// the size's price for the type is used, or its base price for unknown
							// types; without them, the size's base price.
							if ((Boolean) result[1]) {
								ProductSizeInfo sizeProduct = (ProductSizeInfo) result[0];
								if (product.isDifferent_price()) {
									switch (typeOrder) {
									case "Sur Place":
										product.setPriceSell(sizeProduct.getPrice_sp());
										break;
									case "A Emporter":
										product.setPriceSell(sizeProduct.getPrice_emp());
										break;
									case "En Livraison":
										product.setPriceSell(sizeProduct.getPrice_lv());
										break;
									case "BAR":
										product.setPriceSell(sizeProduct.getPrice_bar());
										break;
									case "Terasse":
										product.setPriceSell(sizeProduct.getPrice_terasse());
										break;
									case "Happy Hour":
										product.setPriceSell(sizeProduct.getPrice_happy_hour());
										break;
									default:
										product.setPriceSell(sizeProduct.getPrice());
										break;
									}
									// The size's label and name are passed to the options pop-up.
									loadPopOptions(product, product.getM_dPriceSell(), sizeProduct.getLabel_size(),sizeProduct.getName());
								} else {
									loadPopOptions(product, sizeProduct.getPrice(), sizeProduct.getLabel_size(),sizeProduct.getName());
								}
							}
						} catch (BasicException | IOException ex) {
							LogToFile.log("sever", null, ex);
						}
					}
				});

			} catch (IOException ex) {
				LogToFile.log("sever", null, ex);
			}
		} else {
			try {

				// Without sizes, unknown types fall back to the sit-in price.
				if (product.isDifferent_price()) {
					switch (typeOrder) {
					case "Sur Place":
						product.setPriceSell(product.getPrice_sp());
						break;
					case "A Emporter":
						product.setPriceSell(product.getPrice_emp());
						break;
					case "En Livraison":
						product.setPriceSell(product.getPrice_lv());
						break;
					case "BAR":
						product.setPriceSell(product.getPrice_bar());
						break;
					case "Terasse":
						product.setPriceSell(product.getPrice_terasse());
						break;
					case "Happy Hour":
						product.setPriceSell(product.getPrice_happy_hour());
						break;
					default:
						product.setPriceSell(product.getPrice_sp());
						break;
					}
					
					this.loadPopOptions(product, product.getM_dPriceSell(), null, null);
				} else {
					
					this.loadPopOptions(product, product.getM_dPriceSell(), null, null);
				}
				
			} catch (IOException | BasicException ex) {
				LogToFile.log("sever", null, ex);
			}
		}
	}	
	
	
	public void isBarCodeUpdated(String codeBar) {
		// Called with the whole field text on each key release, and from the manual pop-up. A
		// valid barcode of a known product clears the field and adds the product with the keypad
		// or scale quantity, while a valid but unknown code leaves the text. Invalid text longer
		// than 18 characters is wiped, so the next scan starts clean.
		long lastInit = new Date().getTime();
		if (!isFirstBarCode) {
			isFirstBarCode = true;
		}

		if (BarCodeValidator.isValidBarcode(codeBar)) {
			currentInitBarCode = lastInit;
			try {
				ProductInfoExt p = dlSales.getProductInfoByCode(codeBar);
				if (p != null) {
					jTextFieldBarCodeScanner.setText("");
					isFirstBarCode = false;
					listChoiceIngredient = new ArrayList<>();
					listChoiceSupplement = new ArrayList<>();
					listProducts = new ArrayList<>();
					buttonTransition(p, getPorValue(p.getUnit()), p.getM_dPriceSell(), listChoiceIngredient,
							listChoiceSupplement, false, listProducts, null, null, 0, null,null);

				}
			} catch (BasicException ex) {
				LogToFile.log("sever", null, ex);
			}
		} else {
			if (jTextFieldBarCodeScanner.getText().length() > 18) {
				jTextFieldBarCodeScanner.setText("");
				isFirstBarCode = false;
			}
		}

	}

	public void initBarCodeScanner() {
		// Resets the barcode field and schedules a focus request on the JavaFX thread every 2 s on
		// m_timer, which must already exist.
		this.currentInitBarCode = new Date().getTime();
		this.jTextFieldBarCodeScanner.setVisible(true);
		this.jTextFieldBarCodeScanner.requestFocus();
		jTextFieldBarCodeScanner.setText("");
		// Property read by the on-screen keyboard for this field.
		jTextFieldBarCodeScanner.getProperties().put("vkType", 4);
		isFirstBarCode = false;
		if (bar_timer == null) {
			bar_timer = new java.util.Timer();
		}
		m_timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						jTextFieldBarCodeScanner.requestFocus();
					}
				});
			}
		}, 0, TIMER_INTERVAL_FOCUS);
	}

	
	public void initQRCodeScanner() {
		// Same as initBarCodeScanner, for the QR field.
		this.currentInitQRCode = new Date().getTime();
		this.jTextFieldQRCodeScanner.setVisible(true);
		this.jTextFieldQRCodeScanner.requestFocus();
		jTextFieldQRCodeScanner.setText("");
		jTextFieldQRCodeScanner.getProperties().put("vkType", 4);
		isFirstQRCode = false;
		if (qr_timer == null) {
			qr_timer = new java.util.Timer();
		}
		m_timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						jTextFieldQRCodeScanner.requestFocus();
					}
				});
			}
		}, 0, TIMER_INTERVAL_FOCUS);
		
	}

    private void addBtnNextPrevious() {
        // Puts a previous/next pair, each half the cell wide, into the current cell. The handlers
        // keep the page index within range.
        GridPane paneBtn = new GridPane();
        paneBtn.setPrefHeight(heightProduct);
        paneBtn.setPrefWidth(widthProduct);

        Button btnNext = new Button();
        Button btnPrevious = new Button();

        btnNext.getStyleClass().add("btn_product_empty");
        btnPrevious.getStyleClass().add("btn_product_empty");

        btnNext.setGraphic(new ImageView(imageNext));

        btnNext.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (pageProduct < numberPage - 1) {
                    pageProduct++;
                    pane_product.getChildren().clear();
                    pane_product.add(panesProduct[pageProduct], 0, 0);
                }
            }
        });

        btnPrevious.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (pageProduct > 0) {
                    pageProduct--;
                    pane_product.getChildren().clear();
                    pane_product.add(panesProduct[pageProduct], 0, 0);
                }
            }
        });

        btnPrevious.setGraphic(new ImageView(imagePrevious));

        btnNext.setPrefWidth(paneBtn.getPrefWidth() / 2);
        btnPrevious.setPrefWidth(paneBtn.getPrefWidth() / 2);

        btnNext.setPrefHeight(paneBtn.getPrefHeight());
        btnPrevious.setPrefHeight(paneBtn.getPrefHeight());

        paneBtn.add(btnPrevious, 0, 0);
        paneBtn.add(btnNext, 1, 0);

        panesProduct[indexProduct].add(paneBtn, column, row);
    }

    private void addBtnNextPreviousCatgory() {
        // Same as addBtnNextPrevious, for the category pages.
        GridPane paneBtn = new GridPane();
        paneBtn.setPrefHeight(heightCategory);
        paneBtn.setPrefWidth(widthCategory);

        Button btnNext = new Button();
        Button btnPrevious = new Button();

        btnNext.getStyleClass().add("btn_product_empty");
        btnPrevious.getStyleClass().add("btn_product_empty");

        btnNext.setGraphic(new ImageView(imageNext));

        btnNext.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (pageCategory < numberPageCategory - 1) {
                    pageCategory++;
                    pane_categories.getChildren().clear();
                    pane_categories.add(panesCategory[pageCategory], 0, 0);
                }
            }
        });

        btnPrevious.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (pageCategory > 0) {
                    pageCategory--;
                    pane_categories.getChildren().clear();
                    pane_categories.add(panesCategory[pageCategory], 0, 0);
                }
            }
        });

        btnPrevious.setGraphic(new ImageView(imagePrevious));

        btnNext.setPrefWidth(paneBtn.getPrefWidth() / 2);
        btnPrevious.setPrefWidth(paneBtn.getPrefWidth() / 2);

        btnNext.setPrefHeight(paneBtn.getPrefHeight());
        btnPrevious.setPrefHeight(paneBtn.getPrefHeight());

        paneBtn.add(btnPrevious, 0, 0);
        paneBtn.add(btnNext, 1, 0);

        panesCategory[indexCategory].add(paneBtn, columnCategory, rowCategory);
    }

    private void nextStep_Product(int sizeProducts) {
        // Moves the cursor after a button is placed. This first case is reached only when an item
        // fills the last cell, that is on a grid that fits one page.
        if (column == numberColumnProduct - 1 && row == numberRowProduct - 1) {
            indexProduct++;
            row = 0;
            column = 0;
        } else if (column < numberColumnProduct - 1) {
            column++;
            if (column == numberColumnProduct - 1 && row == numberRowProduct - 1 && sizeProducts > supportProduct) {
                addBtnNextPrevious();
                indexProduct++;
                row = 0;
                column = 0;
            }
        } else {
            row++;
            column = 0;
        }
    }

    private void nextStep_Category(int sizeCategory) {
        // Same cursor rules for categories, on 4 × 4 pages.
        if (columnCategory == numberColumnCategory - 1 && rowCategory == numberRowCategory - 1) {
            indexCategory++;
            rowCategory = 0;
            columnCategory = 0;
        } else if (columnCategory < numberColumnCategory - 1) {
            columnCategory++;
            if (columnCategory == numberColumnCategory - 1 && rowCategory == numberRowCategory - 1 && sizeCategory > supportCategory) {
                addBtnNextPreviousCatgory();
                indexCategory++;
                rowCategory = 0;
                columnCategory = 0;
            }
        } else {
            rowCategory++;
            columnCategory = 0;
        }
    }

    private void loadNewCategory() {
        // Creates a category placed after the existing ones and reloads the grid. Result layout:
        // [0] name, [1] valid.
        try {
            String fxmlFile = "/fxml/popUp_newCategory.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = loader.load();
            newCategoryController controller = (newCategoryController) loader.getController();

            Scene scenePop = new Scene(rootNode, 500, 200);
            scenePop.getStylesheets().add("/styles/styles.css");

            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);

            controller.init(modalStage);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    String nameCategory = (String) result[0];
                    boolean isValid = (boolean) result[1];
                    if (isValid) {
                        try {
                            CategoryInfo category = new CategoryInfo();
                            category.setName(nameCategory);
                            category.setOrdercategory(categories.size());
                            dlSales.addCategory(category);
                            reloadCategories();
                        } catch (BasicException | SQLException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                }
            });

        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public List<PaymentInfo> getPaymentToSave(List<PaymentInfo> m_aPaymentInfo,Map<Integer, TicketAvoir> ticketAvoirs) {
        // Normalizes the payments. All "Espece" entries merge into one cash entry. A meal voucher
        // or credit paid above its total has the excess taken off the cash total when the cash
        // paid exceeds it, or else recorded as a negative "Avoir" entry. Cash is kept only with a
        // positive total, and the given credit tickets are marked used. The input list loses its
        // cash entries.
        List<PaymentInfo> paymentsToSave = new ArrayList<>();
        List<PaymentInfo> paymentsToRemove = new ArrayList<>();
        PaymentInfo paymentCash = new PaymentInfo();
        paymentCash.setNamePayment("Espece");
        for (PaymentInfo paymentInfo : m_aPaymentInfo) {
            if (paymentInfo.getName().equals("Espece")) {
                paymentCash.setTotal(paymentCash.getTotal() + paymentInfo.getTotal());
                paymentCash.setPaid(paymentCash.getPaid() + paymentInfo.getPaid());
                paymentsToRemove.add(paymentInfo);
            }
        }
        //cash 
        m_aPaymentInfo.removeAll(paymentsToRemove);

        for (PaymentInfo paymentInfo : m_aPaymentInfo) {
            if ((paymentInfo.getName().equals("Ticket Resto") || paymentInfo.getName().equalsIgnoreCase("avoir")) && paymentInfo.getPaid() > paymentInfo.getTotal()) {
                double totalPayment = paymentInfo.getTotal();
                double paidAvoir = paymentInfo.getPaid() - totalPayment;
                paymentInfo.setTotal(paymentInfo.getPaid());
                // Example: total 30, voucher total 20 paid 25, cash total 10 paid 10. The excess
                // is 5, the voucher becomes 25 and the cash 5. Without cash, an "Avoir" of −5 is
                // added instead.
                if (paymentCash.getPaid() > paidAvoir) {//assez d'espece
                    paymentCash.setTotal(paymentCash.getTotal() - paidAvoir);
                } else {//on cree un entailleur avoir
                    paymentsToSave.add(new PaymentInfo("Avoir", -paidAvoir, -paidAvoir));
                }
                paymentsToSave.add(paymentInfo);
            } else {
                paymentsToSave.add(paymentInfo);
            }

        }

        if (paymentCash.getTotal() > 0) {
            paymentsToSave.add(paymentCash);
        }
        
        if (ticketAvoirs!=null) {
            for (Map.Entry<Integer, TicketAvoir> entry : ticketAvoirs.entrySet()) {
             Integer key = entry.getKey();
            TicketAvoir value = entry.getValue();
            value.setUsed(true);
            try {
                dlOrders.updateTicketAvoir(value);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
        }
        

        return paymentsToSave;
    }

    public void encaissement(boolean separe, int bipp, String typeBipp) throws IOException, BasicException, URISyntaxException {

        // Opens the payment pop-up: 90% of the screen wide for split payment, 60% otherwise.
        // Before that the ticket gets its table, bipper and type, and each line its unit.
        String fxmlFile = "/fxml/popUp_payment.fxml";
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource(fxmlFile));
        Parent rootNode = loader.load();
        popUpPaymentController controller = (popUpPaymentController) loader.getController();

        double widthPayment = separe ? AppVarUtils.getScreenDimension().getWidth() * 0.9 : AppVarUtils.getScreenDimension().getWidth() * 0.6;
        Scene scenePop = new Scene(rootNode, widthPayment, 500);
        scenePop.getStylesheets().add("/styles/styles.css");

        final Stage modalStage = new Stage();
        modalStage.setResizable(false);
        modalStage.setScene(scenePop);
        modalStage.initOwner(scene.getWindow());
        modalStage.initModality(Modality.APPLICATION_MODAL);
        modalStage.initStyle(StageStyle.UTILITY);
        modalStage.setAlwaysOnTop(true);

        //we load the table if tm is for paying
        if (ticket.getTable() == null) {
            ticket.setTable(AppLocal.table);
        }

        ticket.setBipper(bipp);
        ticket.setType(typeBipp);

        for (TicketLineInfo line : ticket.getLines()) {
            ProductInfoExt product = dlSales.getProductInfoById(line.getProductID());
            if (product != null) {
                line.setUnitProduct(product.getUnit());
            } else {
                line.setUnitProduct("piece");
            }
        }

        controller.init(m_App, separe, ticket.getTotal(), modalStage, null, dlSales, scene, false, this.ticket, true, false, this.dlOrders);

        modalStage.show();
        AppLocal.listPopUp.add(modalStage);

        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                AppLocal.listPopUp.remove(modalStage);

                // Result layout: [0] payments, [1] paid, [2] whole-ticket discount, [3] lines, [4]
                // discount, [5] credit tickets used, [6] print kitchen.
                Object[] result = controller.getResult();
                Boolean isPaid = (Boolean) result[1];
                if (isPaid) {
                    List<PaymentInfo> m_aPaymentInfo = (List<PaymentInfo>) result[0];
                    Map<Integer, TicketAvoir> ticketsAvoirs = (Map<Integer, TicketAvoir>) result[5];
                    Boolean isTotalDiscount = (Boolean) result[2];
                    // Without a whole-ticket discount, the pop-up's lines and percentage discount
                    // replace the ticket's.
                    if (!isTotalDiscount) {
                        Double discountEncaissement = (Double) result[4];
                        ticket.setLines((List<TicketLineInfo>) result[3]);
                        ticket.setDiscount(discountEncaissement);
                        ticket.setTypeDiscount("pourcentage");
                    }
                    boolean printKitchen = (boolean) result[6];
                    // encaisser le commmande
                    encaisserOrder(AppLocal.table, bipp, typeBipp, m_aPaymentInfo, ticketsAvoirs, printKitchen, true);

                } else {
                    // Not paid: the pop-up's lines and discount are still kept, their paid units
                    // are reset and the basket is redrawn.
                    Boolean isTotalDiscount = (Boolean) result[2];
                    if (!isTotalDiscount) {
                        Double discountEncaissement = (Double) result[4];
                        ticket.setLines((List<TicketLineInfo>) result[3]);
                        ticket.setDiscount(discountEncaissement);
                        ticket.setTypeDiscount("pourcentage");
                        for (TicketLineInfo line : ticket.getLines()) {
                            line.setUnits_paid(0.0);
                        }
                        loadPanier();
                    }

                }

            }
        });
    }

    private void changeEtatTicket() throws BasicException {
        // Reloads the ticket's saved and external lines; when none is unpaid, the pending ticket
        // is recorded as paid.
        List<TicketLineInfo> lines = dlSales.loadLines(ticket.getId());
        List<TicketLineInfo> linesExterne = dlSales.getTicketLineExterne(ticket.getId());
        lines.addAll(linesExterne);
        ticket.setLines(lines);
        if (ticket.getLinesNotPaidCount() == 0) {
            dlSales.paidTicketAttente(ticket, m_App.getInventoryLocation());
        }
    }

    private void changeTypeAfterOrder() {
        // Returns to AppLocal.modeOrder: take-away stays take-away, and any other value gives
        // sit-in.
        String typeOrderTmp = AppLocal.modeOrder == null ? "Sur Place" : AppLocal.modeOrder;
        if (typeOrderTmp != null) {
            switch (typeOrderTmp) {
                case "Sur Place":
                    loadSP();
                    break;
                case "A Emporter":
                    loadEMP();
                    break;
                default:
                    loadSP();
                    break;
            }
        }
    }

    public void listenToBalance() {
        // Starts the scale reader on the configured port; it writes into text_weight.
        balanceListener = new BalanceListener(portBalance, text_weight, weight);
        balanceListener.start();
    }

    public void loadPopUpWeight() {
        // Manual weight entry. A confirmed 1.5 shows "1.5 Kg", which getPorValue reads back as
        // 1.5.
        try {
            String fxmlFile = "/fxml/popUp_weight.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = loader.load();
            WeightController controller = (WeightController) loader.getController();

            Scene scenePop = new Scene(rootNode, 400, 400);
            scenePop.getStylesheets().add("/styles/styles.css");

            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);

            controller.init(modalStage);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    Boolean isValid = (Boolean) result[1];
                    if (isValid) {
                        Double weightResult = (Double) result[0];
                        text_weight.setText(weightResult + " Kg");
                        weight = weightResult;
                    }
                }
            });

        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public AddOrderInterface getRemoteAddOrder() {
        // Looks up the kitchen screen's RMI object under the name TestRMI, at the IP of the
        // printer whose type is "ecranSuivi". It returns null when there is no such printer or IP,
        // when the object is of another type, or on any error, which is logged.
        try {
            PrinterInfo ecran = dlSales.getPrinterByType("ecranSuivi");
            if (ecran != null && ecran.getIp() != null && !ecran.getIp().isEmpty()) {
                String ip = ecran.getIp();

                Remote r = Naming.lookup("rmi://" + ip + "/TestRMI");

                System.out.println(r);
                if (r instanceof AddOrderInterface) {
                    return (AddOrderInterface) r;
                } else {
                    return null;
                }

            } else {
                return null;
            }

        } catch (Exception ex) {
            LogToFile.log("sever", null, ex);
            return null;
        }
    }
}
