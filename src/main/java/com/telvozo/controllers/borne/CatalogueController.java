/*
 * Runs a JavaFX self-order kiosk screen where customers browse categories and products, remove
 * ingredients, pick option items and menu dishes, and build up the shared order held in
 * AppLocal.ticketBorne. initialize must run first: it wires the data-access beans, starts the
 * rotating banner photos, fills the category list and shows the featured products. Choosing a
 * product either adds or merges a ticket line at once or, when the product has ingredients, option
 * groups or dishes, swaps pane_order to an option screen built by vloadAll. There, choices collect
 * in listChoiceIngredient, listChoiceSupplement and listProducts until nextOption checks the group
 * limits and commits them. Cart buttons from loadPanier open a line's detail view, whose edit path
 * reuses the same option screen with the update flag set, and nextStep and paymentStep lead
 * through extra products to the payment scene.
 */
package com.telvozo.controllers.borne;

import com.telvozo.basic.BasicException;
import com.telvozo.components.CatalogCatagory;
import com.telvozo.dao.DataLogicItems;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.events.CustomCatalogCategories;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.ticket.CarteOrderInfo;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PhotoDispaly;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.SupplementProduct;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.ColorUtils;
import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.LogToFile;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import javax.swing.JFrame;

public class CatalogueController {

	/**
	 * Injected from the template. pane_order is the single host cell whose only child is swapped
	 * between catalog_pane, options_pane, detail_line_pane and additionnal_pane, so each screen
	 * change clears it and adds one pane at column 0, row 0.
	 */
	@FXML Label label_type_order;
	@FXML Label label_total_order;
	@FXML ListView listCategories;
	@FXML FlowPane button_products;
	@FXML GridPane pane_order;
	@FXML GridPane options_pane;
	@FXML GridPane catalog_pane;
	@FXML GridPane detail_line_pane;
	@FXML GridPane pane_grid_option;
	@FXML GridPane additionnal_pane;
	@FXML FlowPane button_additional;
	@FXML Label qtt;
	@FXML FlowPane detail_line;
	@FXML ImageView pic;
	@FXML ImageView pic_product;
	@FXML Label name_line_product;
	@FXML ImageView pic_line;
	@FXML Label name_category;
	@FXML FlowPane button_products_panier;
	@FXML GridPane pane_line;
	@FXML Label name_product;
	@FXML GridPane info_product;
	@FXML GridPane center_pane;
	@FXML Label price_product;
	@FXML Label options_product;
	@FXML GridPane separator;
	@FXML GridPane pane_info_order;
	@FXML Label title_dessert;
	@FXML Button btn_delete;
	@FXML Button btn_finish;
	@FXML Button btn_update;
	@FXML Button btn_cancel;
	@FXML Button btn_cancel_option;
	@FXML ScrollPane scroll_products_panier;
	/**
	 * Kind of the group opened first on the option screen, one of "ingredients", "options" or
	 * "plats"; set by vloadAll and read by loadFirst. allGroupe stores the dish kind as "plat"
	 * instead, and each switch matches its own spelling.
	 */
	private String firstElement;
	private JRootApp m_App;
	private Scene scene;
	/**
	 * Products returned by getMomentProducts, shown in the product area when the screen opens and
	 * before any category is clicked.
	 */
	private List<ProductInfoExt> momentProducts;
	/**
	 * Running height of the rows added to detail_line: 40 for each header label and 50 for each
	 * item button; showDetailLine compares it with the room available to choose the pane width.
	 */
	private double heightDetailLineReal;
	/**
	 * Ticket line shown in the detail view and being edited; set only by showDetailLine, and
	 * increaseQtt, decreaseQtt, removeLine, showUpdate and validateUpdate all act on it.
	 */
	private TicketLineInfo currentLine;
	private List<CatalogCatagory> listItemsCategories;
	private ObservableList observableListCategories;
	private DataLogicSales dlSales;
	private DataLogicItems dlItems;
	private List<CategoryInfo> categories;
	/**
	 * Maps each header slot index (indexGO) to the kind of group whose button starts that slot,
	 * filled while vloadAll lays out the group buttons.
	 */
	private HashMap<Integer, String> firstElementOfPage;
	/**
	 * Option group whose button starts each header slot (rowGO == 0), keyed by slot index;
	 * loadFirst and the paging handlers read the entry for pageGO.
	 */
	private HashMap<Integer, SupplementProduct> firstGOptions;
	/**
	 * Option groups keyed by their position in the group order (indexGroupe), so nextOption can
	 * fetch the group it is leaving or entering from indexAllG.
	 */
	private HashMap<Integer, SupplementProduct> groupeOption;
	/**
	 * Dish groups keyed by their position in the group order, read by nextOption when the next
	 * position is a "plat" group.
	 */
	private HashMap<Integer, CarteOrderInfo> groupePlat;
	private FlowPane paneOptions;
	private GridPane paneGOptions;
	private HashMap<Integer, CarteOrderInfo> firstPlat;
	/**
	 * Header buttons of the option groups keyed by group id, so loadItemOption can highlight the
	 * clicked group and deselectBtnOption can reset all of them.
	 */
	private HashMap<Integer, Button> goButtons;
	/**
	 * Header buttons of the dish groups keyed by dish group id, used the same way by loadItemPlat
	 * and deselectBtnPlat.
	 */
	private HashMap<Integer, Button> platButtons;
	/**
	 * Position in the group order mapped to "ingredients", "options" or "plat"; indexAllG is the
	 * current position, moved by nextOption and set directly when a header button is clicked.
	 */
	private HashMap<Integer, String> allGroupe;
	private int indexAllG;
	/**
	 * Header button of the ingredient group; stays null for products without ingredients, which is
	 * why selectButton and deselectButton accept null.
	 */
	private Button btnGIngredient;
	/**
	 * Product whose options are being chosen; existProduct, getProductPrice and addProduct_Options
	 * all read it, so it must be set before any of them runs.
	 */
	private ProductInfoExt productCurrent;
	/**
	 * Extra products ticked on the extras screen, turned into ticket lines by paymentStep.
	 */
	private List<ProductInfoExt> listChoiceAdditionnals;
	private List<ProductInfoExt> itemsAdditionnals;
	/**
	 * Option items chosen for the current product; entries added with price 0.0 and number_free 1
	 * are the ones covered by the free allowance.
	 */
	private List<OptionItemOrder> listChoiceSupplement;
	/**
	 * Free options still available for the current product: starts at getOption_free(), drops by
	 * one for each free entry and rises when a free entry is removed or displaced.
	 */
	private int optionFree;
	/**
	 * Option item id mapped to the button currently shown for it, so chooseOption can unstyle a
	 * choice it displaces; buttons are recreated on each group load and re-registered there.
	 */
	private HashMap<Integer, Button> buttonOptions;
	private List<ItemOrderInfo> listChoiceIngredient;
	private List<SupplementProduct> options;
	private List<CarteOrderInfo> plats;
	private List<ProductTicket> listProducts;
	private List<SupplementItemInfo> ingredients;
	/**
	 * Number of header pages for the option groups, ceil(groups / groups per row); pageGO is the
	 * page currently shown, starting at 0.
	 */
	private int numberPageGO;
	private int pageGO;
	/**
	 * Next free position in the group order while vloadAll assigns positions: ingredients first,
	 * then option groups, then dish groups.
	 */
	private int indexGroupe;
	private int indexHelp;
	/**
	 * Number of header buttons placed in one row before the layout moves to the next row index.
	 */
	private int rowSupported;
	private GridPane[] panesGO;
	private GridPane paneOptionsHeader;
	/**
	 * Index of the next pane in panes to fill; vloadAll fills panes[indexPane] and then advances
	 * it, so showGridOption resets it to 0 before and after building.
	 */
	private int indexPane;
	private int numberPage;
	private GridPane[] panes;
	/**
	 * Drives the banner rotation; a new Timer and task are created each time the scene gets a
	 * window.
	 */
	private Timer timer;
	private TimerTask task;
	private List<PhotoDispaly> listPhoto;
	/**
	 * Index into listPhoto of the photo the next timer tick shows, wrapped to 0 after the last
	 * photo.
	 */
	private int x;
	/**
	 * Banner area: 15% of the screen height by the full screen width; banner photos and the
	 * fallback logo are requested at this size.
	 */
	private double heightPub;
	private double widthPub;
	/**
	 * Screen size read once when the controller is created; product tile widths, the banner size
	 * and the extras grid are derived from it.
	 */
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	/**
	 * True while an existing ticket line is being viewed or edited; nextOption then commits
	 * through validateUpdate and cancelLine returns to the detail view instead of the catalogue.
	 */
	private boolean update;
	private FilerUtils m_FilerUtils = null;
	private static final int SCALE_FACTOR = 6;
	/**
	 * Key under which each group header button stores its position in the group order inside the
	 * node's properties map.
	 */
	private final String DATA_KEY_INDEX = "KEY_INDEX";
	/**
	 * Theme colour from AppLocal.color_borne, applied as inline text, border and background styles
	 * on this screen.
	 */
	private String color_hex;
	
	
	
	/**
	 * Order matters here: styles first, then maps and DAOs, then the banner, then the lists that
	 * loadCategories, loadInfoOrder and loadMomentProduct fill at the end.
	 */
	public void initialize(JRootApp app, Scene scene) throws BasicException {
		
		m_App = app;
		
		
		// Inline styles replace the stylesheet values for these properties, so the theme colour
		// overrides the CSS on each styled node.
		color_hex = ColorUtils.getColor(AppLocal.color_borne);
		
		separator.setStyle("-fx-background-color: "+color_hex+";");
		pane_info_order.setStyle("-fx-background-color: "+color_hex+";");
		name_product.setStyle("-fx-text-fill: "+color_hex+";");
		price_product.setStyle("-fx-text-fill: "+color_hex+";");
		options_product.setStyle("-fx-text-fill: "+color_hex+";");
		title_dessert.setStyle("-fx-text-fill: "+color_hex+";");
		btn_delete.setStyle("-fx-border-color: "+color_hex+"; -fx-text-fill: "+color_hex+";");
		btn_update.setStyle("-fx-border-color: "+color_hex+"; -fx-text-fill: "+color_hex+";");
		btn_cancel.setStyle("-fx-border-color: "+color_hex+"; -fx-text-fill: "+color_hex+";");
		btn_cancel_option.setStyle("-fx-border-color: "+color_hex+"; -fx-text-fill: "+color_hex+";");
		scroll_products_panier.setStyle("-fx-border-color: "+color_hex+";");
		name_line_product.setStyle("-fx-text-fill: "+color_hex+";");
		
		// These maps are only cleared, never re-created, by vloadAll, so they must exist before
		// the first option screen opens.
		firstGOptions = new HashMap<>();
		groupeOption = new HashMap<>();
		groupePlat = new HashMap<>();
		firstElementOfPage = new HashMap<>();
		firstPlat = new HashMap<>();
		goButtons = new HashMap<>();
		allGroupe = new HashMap<>();
		platButtons = new HashMap<>();
		
		m_FilerUtils = FilerUtils.getInstance();
		heightPub = dim.getHeight() * 0.15;
		widthPub = dim.getWidth();
		this.scene = scene;
		// Beans are looked up by class name through the application; dlSales is given dlItems
		// before any of its query methods is used.
		dlSales = (DataLogicSales) m_App.getBean("com.telvozo.dao.DataLogicSales");
		dlItems = (DataLogicItems) m_App.getBean("com.telvozo.dao.DataLogicItems");
		dlSales.setDlItems(dlItems);
		buttonOptions = new HashMap<>();
		momentProducts = dlSales.getMomentProducts();
		x = 0;
		listPhoto = dlSales.getPubPhoto();
		// With at least one photo, the last one is shown at once and the timer then cycles from
		// index 0; with none, the bundled logo is shown instead and no timer is started.
		if(listPhoto.size() > 0) {
			SetImageSize(listPhoto.size()-1);
			// the photos change while the catalogue is shown: the timer stops when another screen takes its place, starts again when it is back
			scene.windowProperty().addListener((observable, oldWindow, window) -> {
				// A null window means the scene was detached; cancelling stops the task until the
				// scene is shown again.
				if (window == null) {
					timer.cancel();
					return;
				}
				// A cancelled java.util.Timer cannot schedule again, so a fresh Timer and
				// TimerTask are made on every attach.
				timer = new Timer();
				task = new TimerTask() {

					public void run() {
						// The task runs on the timer's own thread, so the ImageView change and the
						// counter step are posted to the JavaFX thread.
						Platform.runLater(() -> {
							SetImageSize(x);
							x++;
							// With 3 photos the ticks show indexes 0, 1, 2, 0, 1 and so on.
							if (x >= listPhoto.size()) {
								x = 0;
							}
						});
					}
				};

				// First run has no delay, then one run every 5000 ms at a fixed rate.
				timer.scheduleAtFixedRate(task, 0, 5000L);
			});
		}else {
			
			try {
				// Loaded at the banner size without keeping its ratio; the ImageView then keeps
				// the ratio when laying it out.
				Image img_logo = new Image(this.getClass().getResource("/images/fast-food.png").toURI().toString(),
						widthPub, heightPub, false, false);
				pic.setSmooth(true);
				pic.setPreserveRatio(true);
				
				pic.setImage(img_logo);
			}catch(URISyntaxException ex) {
				ex.printStackTrace();
				LogToFile.log("sever", null, ex);
			}
		}
		showCatalog();
		productCurrent = null;
		observableListCategories = FXCollections.observableArrayList();
		listItemsCategories = new ArrayList<>();
		listChoiceSupplement = new ArrayList<>();
		listChoiceIngredient = new ArrayList<>();
		listChoiceAdditionnals = new ArrayList<>();
		itemsAdditionnals = new ArrayList<>();
		categories = dlSales.getRootCategories();
		// Each list cell is a CustomCatalogCategories, which renders the CatalogCatagory items set
		// by loadCategories.
		listCategories.setCellFactory(new Callback<ListView<CatalogCatagory>, ListCell<CatalogCatagory>>() {

			@Override
			public CustomCatalogCategories call(ListView<CatalogCatagory> listView) {
				return new CustomCatalogCategories();
			}
		});
		loadCategories();
		loadInfoOrder();
		loadMomentProduct();
	}


	/**
	 * Rebuilds the category list from the categories field: one CatalogCatagory per category with
	 * its position, whose button loads that category's products.
	 */
	public void loadCategories() {
		if (listCategories.getItems().isEmpty()) {
			listCategories.getItems().clear();
		}
		if (!listItemsCategories.isEmpty()) {
			listItemsCategories.clear();
		}
		if (!observableListCategories.isEmpty()) {
			observableListCategories.clear();
		}
		int index = 0;
		// index counts from 0 in the order the categories were returned, giving each component its
		// row number.
		for (CategoryInfo category : categories) {
			CatalogCatagory componentLine = new CatalogCatagory(category, index);
			componentLine.getButton().setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						loadProductOfCategory(componentLine.getCategory());
					} catch (BasicException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});
			listItemsCategories.add(componentLine);
			index++;
		}
		// setAll replaces the observable list's content in one change before it is set on the
		// ListView.
		observableListCategories.setAll(listItemsCategories);
		listCategories.setItems(observableListCategories);
	}

	/**
	 * Shows the category name as the product area title, then lists that category's products from
	 * getProductCatalog.
	 */
	public void loadProductOfCategory(CategoryInfo category) throws BasicException {
		name_category.setText(category.getName());
		List<ProductInfoExt> products = dlSales.getProductCatalog(category.getID());
		loadProducts(products);
	}

	/**
	 * Rebuilds the product grid: all buttons share one width derived from 75% of the screen width,
	 * and each click opens chooseProduct for its product.
	 */
	public void loadProducts(List<ProductInfoExt> products) throws BasicException {
		button_products.getChildren().clear();
		double widthBtn = (dim.getWidth() * 0.75) - 40;
		// Column count from the square root of the product count: 5 products give round(2.24) = 2,
		// so 2 columns; 7 give round(2.65) = 3, so 3 columns; 0 products give 2.
		int numberColumn = (int) Math.round(Math.sqrt(products.size()));
		numberColumn = numberColumn < 3 ? 2 : 3;
		for (ProductInfoExt product : products) {
			Button btnProdcut = new Button();
			// On a 1920 px screen, 1920 × 0.75 − 40 = 1400, so with 3 columns each button is 1400
			// / 3 − 5 ≈ 461.7 px wide.
			btnProdcut.setPrefWidth(widthBtn / numberColumn- 5);
			btnProdcut.setPrefHeight(300);
			btnProdcut.setStyle("-fx-background-color: #ffffff; -fx-text-fill: #000000");
			// Must follow the size settings, as addImageProduct sizes the tile's image and labels
			// from the button's preferred width and height.
			addImageProduct(btnProdcut, product);
			btnProdcut.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						chooseProduct(product);
					} catch (BasicException | URISyntaxException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});

			button_products.getChildren().add(btnProdcut);

		}
	}

	/**
	 * Starts a fresh selection for the product, then loads its ingredients, option groups and dish
	 * groups; with none of the three it goes straight into the ticket, otherwise it opens the
	 * option screen.
	 */
	public void chooseProduct(ProductInfoExt product) throws BasicException, URISyntaxException {

		// Set first because existProduct compares ticket lines against productCurrent and the
		// fresh, empty choice lists.
		productCurrent = product;
		listChoiceSupplement = new ArrayList<>();
		listChoiceIngredient = new ArrayList<>();
		buttonOptions = new HashMap<>();
		listProducts = new ArrayList<>();
		ingredients = dlSales.getIngredientsByProductsPop(product.getID());
		options = dlSales.getSupplementsByProduct(product.getID());
		plats = dlSales.getCartesByItem(product.getID());
		// Free-option allowance for this product, consumed as free-able option items are picked.
		optionFree = product.getOption_free();
		System.out.println("+++++++++++++++++++++++ option free : "+optionFree);
		if (ingredients.size() <= 0 && options.size() <= 0 && plats.size() <= 0) {
			// existProduct finds a line for this product with empty choices; a match only gets its
			// quantity raised by 1 instead of a second line.
			int index = existProduct();
			if (index == -1) {
				addTicketLine(product, product.getM_dPriceSell(), listChoiceSupplement, listChoiceIngredient,
						listProducts);
			} else {
				AppLocal.ticketBorne.getLine(index).setMultiply(AppLocal.ticketBorne.getLine(index).getMultiply() + 1);
			}
			loadPanier();
		} else {
			showNameProduct();
			showGridOption();
		}
	}

	/**
	 * Header labels: the order type and the formatted total of AppLocal.ticketBorne.
	 */
	public void loadInfoOrder() {
		label_type_order.setText("Ma commande  : " + AppLocal.ticketBorne.getType());
		label_total_order.setText("Total : " + AppLocal.ticketBorne.printTotal());
	}

	/**
	 * Builds one ticket line with quantity 1.0 at the given unit price, with the product's tax and
	 * the three choice lists as passed, and appends it to AppLocal.ticketBorne.
	 */
	private void addTicketLine(ProductInfoExt product, double price, List<OptionItemOrder> listChoiceSupplement,
			List<ItemOrderInfo> listChoiceIngredient, List<ProductTicket> listProducts) throws BasicException {
		// Tax is looked up from the product's tax category; its rate is also passed to the line
		// separately.
		TaxInfo tax = dlSales.getTaxById(product.getTaxCategoryID());
		TicketLineInfo line = new TicketLineInfo(product, 1.0, price, tax, listChoiceIngredient, listChoiceSupplement,
				product.isMenu(), tax.getRate(), listProducts, null, null, 0.0, null,
				false, null);

		AppLocal.ticketBorne.addLine(line);
	}

	/**
	 * Redraws the cart from every line of AppLocal.ticketBorne and refreshes the total; each
	 * button opens that line's detail view.
	 */
	private void loadPanier() {
		button_products_panier.getChildren().clear();
		button_products_panier.setVgap(2);
		button_products_panier.setHgap(2);
		double heightLine = button_products_panier.getPrefHeight();
		double widthLine = button_products_panier.getPrefWidth();
		if (AppLocal.ticketBorne.getLinesCount() > 0) {
			// With at least one line, 30 px are taken off the width before it is split into six
			// columns.
			widthLine = widthLine - 30;
		}
		for (TicketLineInfo line : AppLocal.ticketBorne.getLines()) {

			Button btnLine = new Button();
			// Each button is half the area high and one sixth wide, minus the 2 px gaps: a 930 ×
			// 200 area with lines gives (930 − 30) / 6 − 2 = 148 by 98.
			btnLine.setPrefHeight((heightLine / 2) - 2);
			btnLine.setPrefWidth((widthLine / 6) - 2);
			(btnLine.getStyleClass()).add("btn_empty");
			btnLine.setStyle("-fx-border-color: "+color_hex+"; -fx-text-fill: "+color_hex+";");
			btnLine.setWrapText(true);
			// Three text rows: product name, "X" with the quantity, and the line value.
			btnLine.setText(line.getNameProduct() + "\n" + "X" + line.printMultiply() + "\n" + line.printValue());
			(btnLine).setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						showDetailLine(line);
					} catch (BasicException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});

			button_products_panier.getChildren().add(btnLine);
		}
		label_total_order.setText("Total : " + AppLocal.ticketBorne.printTotal());
	}

	/**
	 * Opens the detail view of a cart line: sets update, shows the product name and image, lists
	 * the line's ingredients, options and dishes, and shows its quantity.
	 */
	public void showDetailLine(TicketLineInfo line) throws BasicException {

		update = true;
		currentLine = line;
		ProductInfoExt produitLine = dlSales.getProductInfoById(line.getProductID());
		// Update view name of product
		name_line_product.setText(produitLine.getName());
		if (produitLine.getPath() != null) {
			File image = m_FilerUtils.getFileFullPath("images/products/" + produitLine.getPath());
			if (image.exists()) {
				// Loaded at 100 × 100 keeping the ratio, with smoothing.
				Image imageFX = new Image(image.toURI().toString(), 100, 100, true, true);
				pic_line.setSmooth(true);
				pic_line.setPreserveRatio(true);
				pic_line.setImage(imageFX);
			}
		}
		detail_line.getChildren().clear();
		heightDetailLineReal = 0;
		// The list may use 72% of pane_line's height (0.8 × 0.9): for 500 px that is 360 px.
		double heightDetail_line = (pane_line.getPrefHeight() * 0.8) * 0.9;
		detail_line.setPrefHeight(heightDetail_line);
		// Each loader adds its header and buttons and increases heightDetailLineReal, so the total
		// is only known after all three have run.
		if (line.getListIngredients().size() > 0) {
			loadIngredientsLine(line);
		}
		if (line.getListSupplements().size() > 0) {
			loadSupplementLine(line);
		}
		if (line.getListProducts().size() > 0) {
			loadPlatLine(line);
		}
		// When the rows need more height than the 72% allowance, the list is made 90 px narrower
		// than its pane, otherwise 60 px; this setting replaces the width the loaders set.
		if (heightDetailLineReal > heightDetail_line) {
			detail_line.setPrefWidth(detail_line_pane.getPrefWidth() - 90);
		} else {
			detail_line.setPrefWidth(detail_line_pane.getPrefWidth() - 60);
		}

		pane_order.getChildren().clear();
		pane_order.add(detail_line_pane, 0, 0);
		// initialise quantity button
		qtt.setText(line.printMultiply());
	}

	/**
	 * Removes the line shown in the detail view from the ticket's line list, ends edit mode,
	 * redraws the cart and returns to the catalogue.
	 */
	public void removeLine() {
		update = false;
		AppLocal.ticketBorne.getLines().remove(currentLine);
		currentLine = null;
		loadPanier();
		pane_order.getChildren().clear();
		pane_order.add(catalog_pane, 0, 0);
	}

	/**
	 * Leaves the detail view keeping any quantity change, which increaseQtt and decreaseQtt write
	 * straight into the line; the cart is redrawn so it shows the new quantity and total.
	 */
	public void Terminer() {
		update = false;
		loadPanier();
		pane_order.getChildren().clear();
		pane_order.add(catalog_pane, 0, 0);
	}

	/**
	 * Changes the line itself; the cart buttons and total only show it after loadPanier runs, as
	 * in Terminer.
	 */
	public void increaseQtt() {
		currentLine.setMultiply(currentLine.getMultiply() + 1);
		qtt.setText(currentLine.printMultiply());
	}

	public void decreaseQtt() {
		// Quantity never goes below 1 here; removing the line is done by removeLine.
		if (currentLine.getMultiply() > 1) {
			currentLine.setMultiply(currentLine.getMultiply() - 1);
			qtt.setText(currentLine.printMultiply());
		}
	}

	public void showCatalog() {
		pane_order.getChildren().clear();
		pane_order.add(catalog_pane, 0, 0);
	}

	/**
	 * Shows name, price and image of the product on the option screen; the image is fitted to a
	 * third of the pane's width and 15% of its height, keeping its ratio.
	 */
	public void showNameProduct() {
		name_product.setText(productCurrent.getName());
		price_product.setText(productCurrent.printPriceSell());
		double widthImage = options_pane.getPrefWidth() * 0.33;
		double heightImage = options_pane.getPrefHeight() * 0.15;
		if (productCurrent.getPath() != null) {
			File image = m_FilerUtils.getFileFullPath("images/products/" + productCurrent.getPath());
			if (image.exists()) {
				Image imageFX = new Image(image.toURI().toString(), widthImage, heightImage, true, true);
				pic_product.setSmooth(false);
				pic_product.setPreserveRatio(true);
				pic_product.setImage(imageFX);
			}
		}
	}

	/**
	 * Same as showNameProduct but on the detail pane, using half its width and 15% of its height.
	 */
	public void showNameLine(ProductInfoExt produitLine) throws BasicException {
		name_line_product.setText(produitLine.getName());
		double widthImage = detail_line_pane.getPrefWidth() * 0.5;
		double heightImage = detail_line_pane.getPrefHeight() * 0.15;
		if (produitLine.getPath() != null) {
			File image = m_FilerUtils.getFileFullPath("images/products/" + produitLine.getPath());
			if (image.exists()) {
				Image imageFX = new Image(image.toURI().toString(), widthImage, heightImage, true, true);
				pic_line.setSmooth(true);
				pic_line.setPreserveRatio(true);
				pic_line.setImage(imageFX);
			}
		}
	}

	/**
	 * Builds the option screen in a single page: panes holds one GridPane at 70% of options_pane's
	 * height, vloadAll fills it, and options_pane replaces whatever pane_order showed.
	 */
	private void showGridOption() throws BasicException, URISyntaxException {

		indexPane = 0;
		numberPage = 1;
		panes = new GridPane[numberPage];
		for (int i = 0; i < numberPage; i++) {
			panes[i] = new GridPane();
			panes[i].setPrefHeight(options_pane.getPrefHeight() * 0.7);
			panes[i].setPrefWidth(options_pane.getPrefWidth());
		}
		// vloadAll advances indexPane, so it is put back to 0 afterwards.
		vloadAll(ingredients, options, plats);
		indexPane = 0;
		pane_grid_option.getChildren().clear();
		pane_grid_option.add(panes[0], 0, 0);
		pane_order.getChildren().clear();
		pane_order.add(options_pane, 0, 0);

	}

	/**
	 * Adds a titled grid of the current product's ingredients to panes[indexPane], eight buttons
	 * per row, with already removed ones shown selected, then moves indexPane on.
	 */
	public void loadIngredients() {
		Label textIngredient = new Label("Enlever un ingredient");
		textIngredient.setPrefHeight(panes[indexPane].getPrefHeight() * 0.2);
		textIngredient.setPrefWidth(panes[indexPane].getPrefWidth());
		textIngredient.getStyleClass().add("bg-white");
		textIngredient.getStyleClass().add("text-size");
		textIngredient.setStyle("-fx-text-fill: "+color_hex+";");
		textIngredient.setAlignment(Pos.CENTER);
		FlowPane paneIngredient = new FlowPane();
		paneIngredient.setPrefWidth(panes[indexPane].getPrefWidth());
		paneIngredient.setPrefHeight(panes[indexPane].getPrefHeight() * 0.8);
		paneIngredient.setHgap(5);
		paneIngredient.setVgap(5);
		// Eight buttons per row: a 960 px pane gives 960 / 8 − 5 = 115 px square buttons.
		double sizeIngredient = (paneIngredient.getPrefWidth() / 8) - 5;
		for (SupplementItemInfo ingredient : ingredients) {
			Button btnIngredient = new Button();
			btnIngredient.setPrefHeight(sizeIngredient);
			btnIngredient.setPrefWidth(sizeIngredient);
			btnIngredient.setText(ingredient.getName());
			if (existIngredient(ingredient) != -1) {
				btnIngredient.getStyleClass().add("cell_borne_selected");
				btnIngredient.setStyle("-fx-background-color: "+color_hex+";");
			} else {
				btnIngredient.getStyleClass().add("cell_borne");
			}
			btnIngredient.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					chooseIngredient(ingredient, btnIngredient);
				}
			});
			paneIngredient.getChildren().add(btnIngredient);
		}
		panes[indexPane].add(textIngredient, 0, 0);
		panes[indexPane].add(paneIngredient, 0, 1);
		indexPane++;
	}

	/**
	 * Toggles removal of an ingredient from the main product: the first tap records it and
	 * relabels the button "Sans ..." in the theme colour, a second tap drops it and restores the
	 * label.
	 */
	public void chooseIngredient(SupplementItemInfo ingredient, Button btnIngredient) {
		if (existIngredient(ingredient) == -1) {
			// The -1 ids mark the entry as belonging to the main product rather than to a menu
			// dish; printName and existProduct rely on these ids.
			listChoiceIngredient.add(new ItemOrderInfo(-1, -1, ingredient.getiD(), ingredient.getName(), null, null, -1,
					ingredient.getRef_web()));
			btnIngredient.setText("Sans " + ingredient.getName());
			(btnIngredient.getStyleClass()).remove("cell_borne");
			(btnIngredient.getStyleClass()).add("cell_borne_selected");
			btnIngredient.setStyle("-fx-background-color: "+color_hex+";");

		} else {
			btnIngredient.setText(ingredient.getName());
			(btnIngredient.getStyleClass()).remove("cell_borne_selected");
			(btnIngredient.getStyleClass()).add("cell_borne");
			btnIngredient.setStyle("-fx-background-color: #F2F1F1;");
			// existIngredient returns an int, so this removes by position, not by object.
			listChoiceIngredient.remove(existIngredient(ingredient));
		}
		printName();
	}

	/**
	 * Toggles an option item in its group. Picking a new item in a group already at its maximum
	 * first drops an earlier choice from that group; free-able groups then spend one free option
	 * on priced items while any remain.
	 */
	public void chooseOption(SupplementItemInfo optionItem, Button btnOption, SupplementProduct option) {

		if (existOption(optionItem) == -1) {
			// Only groups with a positive maximum are capped; sizeOptions counts chosen entries of
			// this group, not their numberOption.
			if(option.getMax_options() > 0 && option.getMax_options() == sizeOptions(option)) {
				// the last option chosen in this group gives its place, and its free option back
				OptionItemOrder itemToDelete = null;
				try {
					// The loop keeps the last match, so the most recently added entry of this
					// group is the one displaced, and any free option it held is returned.
					for (OptionItemOrder supplement : listChoiceSupplement) {
						if (dlSales.getSuppelementById(supplement.getSupplement()).getId_supplement() == option.getiD()) {
							itemToDelete = supplement;
						}
					}
					buttonOptions.get(itemToDelete.getSupplement()).getStyleClass().remove("cell_borne_selected");
					buttonOptions.get(itemToDelete.getSupplement()).setStyle("-fx-background-color: #F2F1F1;");
					buttonOptions.get(itemToDelete.getSupplement()).getStyleClass().add("cell_borne");
					buttonOptions.remove(itemToDelete.getSupplement());
					listChoiceSupplement.remove(itemToDelete);
					optionFree += itemToDelete.getNumber_free();
				} catch (BasicException ex) {
					LogToFile.log("sever", null, ex);
				}
			}
			// Registered before adding the entry so a later displacement can find and unstyle this
			// button.
			buttonOptions.put(optionItem.getiD(), btnOption);
			// Example: with optionFree 1, picking a 1.50 item in a free-able group stores price
			// 0.0 and number_free 1 and leaves optionFree 0; a second 1.50 pick is stored at 1.50
			// with number_free 0.
			if (option.isFree_able() && optionItem.getPrice() > 0 && optionFree > 0) {
				listChoiceSupplement.add(new OptionItemOrder(-1, -1, optionItem.getiD(), optionItem.getName(), null,
						null, 1, option.getIsBold(), 0.0, -1, 1, option.isSeparate(), false,
						optionItem.getRef_web()));
				optionFree--;
			} else {
				listChoiceSupplement.add(new OptionItemOrder(-1, -1, optionItem.getiD(), optionItem.getName(), null,
						null, 1, option.getIsBold(), optionItem.getPrice(), -1, 0, option.isSeparate(), false,
						optionItem.getRef_web()));
			}
			(btnOption.getStyleClass()).remove("cell_borne");
			(btnOption.getStyleClass()).add("cell_borne_selected");
			btnOption.setStyle("-fx-background-color: "+color_hex+";");
		} else {
			// Deselecting a free entry returns its free option, and calculFreeAfterDelete may pass
			// it to another priced entry still in the list.
			if(listChoiceSupplement.get(existOption(optionItem)).getNumber_free() > 0) {
					optionFree++;
					listChoiceSupplement.remove(existOption(optionItem));
					try {
						calculFreeAfterDelete();
					} catch (BasicException ex) {
						LogToFile.log("sever", null, ex);
					}
			}else {
				listChoiceSupplement.remove(existOption(optionItem));
			}
			buttonOptions.remove(optionItem.getiD());
			(btnOption.getStyleClass()).remove("cell_borne_selected");
			btnOption.setStyle("-fx-background-color: #F2F1F1;");
			(btnOption.getStyleClass()).add("cell_borne");
		}
		printName();
		// The price label is recomputed from the base price plus every stored option and dish
		// price, so free entries count as 0.
		price_product.setText(printPrice(getProductPrice()));
	}

	/**
	 * Builds the choice summary under the product name: main-product removals and options first,
	 * then for each chosen dish its name followed by the removals and options whose carte id,
	 * product id and index_carte match that dish.
	 */
	private void printName() {
		String infoProduct = "";
		for (ItemOrderInfo ingredient : listChoiceIngredient) {
			if (ingredient.getIdProduct() == -1) {
				infoProduct += ("Sans " + ingredient.getNameSupplement() + " ");
			}
		}
		for (OptionItemOrder option : listChoiceSupplement) {
			if (option.getIdProduct() == -1) {
				// Each option is repeated numberOption times; for a 1.00 option with numberOption
				// 2 and number_free 1, the first copy shows the bare name and the second adds "+"
				// and printPrice().
				for (int i = 0; i < option.getNumberOption(); i++) {
					String nameOption = "";
					if (option.getPrice() != 0.00) {
						if(i < option.getNumber_free()) {
							nameOption += "-" + option.getNameSupplement() + " ";
						}else {
							nameOption += "-" + option.getNameSupplement()+ "+" + option.printPrice() + " ";
						}
					} else {
						nameOption += "-" + option.getNameSupplement() + " ";
					}
					infoProduct += nameOption;
				}
			}
		}
		for (ProductTicket product : listProducts) {
			infoProduct += ("-" + product.getNameProduct() + " ");
			for (ItemOrderInfo ingredient : listChoiceIngredient) {
				if (ingredient.getIdCarte() == product.getIdCarte()
						&& ingredient.getIdProduct() == product.getIdProduct()
						&& ingredient.getIndex_carte() == product.getIndex_carte()) {
					infoProduct += ("Sans " + ingredient.getNameSupplement() + " ");
				}
			}
			for (OptionItemOrder option : listChoiceSupplement) {
				if (option.getIdCarte() == product.getIdCarte() && option.getIdProduct() == product.getIdProduct()
						&& option.getIndex_carte() == product.getIndex_carte()) {
					for (int i = 0; i < option.getNumberOption(); i++) {
						String nameOption = "";
						// Dish options print the price only when it is above zero, without the
						// free count used for main-product options.
						if (option.getPrice() > 0) {
							nameOption += "-" + option.getNameSupplement() + "+" + option.printPrice() + " ";
						} else {
							nameOption += "-" + option.getNameSupplement() + " ";
						}
						infoProduct += nameOption;
					}
				}
			}
		}
		options_product.setText(infoProduct);
	}

	/**
	 * Hands remaining free options, in list order, to entries of free-able groups that are still
	 * paid: with optionFree 1 and entries [A at 2.00, B at 1.00], A becomes free at 0.00 and B
	 * stays paid.
	 */
	private void calculFreeAfterDelete() throws BasicException {
		if (optionFree > 0) {
			for (OptionItemOrder supplement : listChoiceSupplement) {
				if (optionFree > 0 && isFree(supplement) && supplement.getNumber_free() == 0 && supplement.getPrice() > 0) {
					supplement.setPrice(0.00);
					supplement.setNumber_free(1);
					optionFree--;
				}
			}
		}
	}
	
	/**
	 * Finds the option group whose item list, queried per group, contains the entry's item, and
	 * returns that group's free-able flag; false when no group of the current product contains it.
	 */
	private boolean isFree(OptionItemOrder supplement) throws BasicException {
		for (SupplementProduct option : options) {
			List<SupplementItemInfo> optionsItem = dlSales.getSuppelementsItem(option.getiD());
			for (SupplementItemInfo supplementTmp : optionsItem) {
				if (supplement.getSupplement() == supplementTmp.getiD()) {
					return option.isFree_able();
				}
			}
		}
		return false;
	}

	
	/**
	 * Position of the ingredient in listChoiceIngredient, compared by id; the loop does not stop,
	 * so the last match wins, and -1 means not chosen.
	 */
	public int existIngredient(SupplementItemInfo ingredient) {
		int found = -1;
		int i = 0;
		for (ItemOrderInfo itemOrderInfo : listChoiceIngredient) {
			if (ingredient.getiD() == itemOrderInfo.getSupplement()) {
				found = i;
			}
			i++;
		}
		return found;
	}

	/**
	 * Same search over listChoiceSupplement by item id, returning the last matching position or
	 * -1.
	 */
	public int existOption(SupplementItemInfo optionItem) {
		
		int found = -1;
		int i = 0;
		
		for (OptionItemOrder optionItemOrder : listChoiceSupplement) {
			if (optionItem.getiD() == optionItemOrder.getSupplement()) {
				found = i;
			}
			i++;
		}
		return found;
	}

	/**
	 * Moves to the next group in allGroupe order and shows its items; on the last group it checks
	 * every option group's limits and commits the product only when all are met.
	 */
	public void nextOption() throws BasicException {
		if (indexAllG < allGroupe.size() - 1) {
			boolean valid = true;
			boolean validMin = true, validMax = true;
			// The && order matters: for an ingredient or dish position groupeOption has no entry,
			// and the equals test is false before getHas_options is reached.
			String oldtypeGroupe = allGroupe.get(indexAllG);
			SupplementProduct option  = groupeOption.get(indexAllG);
			if(oldtypeGroupe.equals("options") && option.getHas_options()) {
				// Sums numberOption of the chosen entries whose item belongs to this group,
				// resolving each item's group id through getSuppelementById.
				int number  = 0;
				for(OptionItemOrder supplement : listChoiceSupplement) {
					SupplementItemInfo optionDB = dlSales.getSuppelementById(supplement.getSupplement());
					if(optionDB.getId_supplement() == option.getiD()) {
						number = number + supplement.getNumberOption();
					}
				}
				// Example: with minimum 1 and maximum 2, no pick gives 0 < 1 and the minimum
				// message, three picks give 3 > 2 and the maximum message.
				if(number <  option.getMin_options()) {
					valid = false;
					validMin = false;
				}
				if(number > option.getMax_options()) {
					valid = false;
					validMax = false;
				}
			}
			// Messages are shown at the top right; indexAllG still advances below whether or not
			// the current group met its limits.
			if(!valid) {
				if((!validMin && !validMax)) {
					new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "merci de prendre en consédiration le nombre minimum "+option.getMin_options() +" et maximum "+option.getMax_options()+" de groupe  d'option "+option.getName()+".", 1500, NPosition.TOP_RIGHT);
				}
				if(!validMin && validMax) {
					new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "merci de sélectionner le nombre minimum "+option.getMin_options() +" de groupe d'options "+option.getName()+".", 1500, NPosition.TOP_RIGHT); 
				}
				if(validMin && !validMax) {
					new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "merci de ne pas dépasser le nombre maximum "+option.getMax_options() +" de groupe d'options "+option.getName()+".", 1500, NPosition.TOP_RIGHT); 
				}
			}
			indexAllG++;
			String typeGroupe = allGroupe.get(indexAllG);
			switch (typeGroupe) {
				case "ingredients":
					loadItemIngredient(ingredients, paneOptions);
					break;
				case "options":
					loadItemOption(groupeOption.get(indexAllG), paneOptions);
					break;
				case "plat":
					loadItemPlat(groupePlat.get(indexAllG), paneOptions);
					break;
				default:
					break;
			}
		} else {
			// Final check covers every option group of the product with getHas_options true, not
			// only the current one, using the same counting.
			boolean validG = true;
			boolean validMinG = true, validMaxG = true;
			for (SupplementProduct option : options) {
				if(option.getHas_options()) {
					int number  = 0;
					for(OptionItemOrder supplement : listChoiceSupplement) {
						SupplementItemInfo optionDB = dlSales.getSuppelementById(supplement.getSupplement());
						if(optionDB.getId_supplement() == option.getiD()) {
							number = number + supplement.getNumberOption();
						}
					}
					if(number <  option.getMin_options()) {
						validG = false;
						validMinG = false;
					}
					if(number > option.getMax_options()) {
						validG = false;
						validMaxG = false;
					}
				}
			}
			// Commits only when no group broke a limit; update chooses between writing back into
			// the edited line and adding a new line.
			if(validG) {
				pane_grid_option.getChildren().clear();
				if (update) {
					validateUpdate();
				} else {
					addProduct_Options();
				}
			}else {
				if((!validMinG && !validMaxG)) {
					new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "merci de prendre en consédiration le nombre minimum et maximum des option.", 1500, NPosition.TOP_RIGHT);
				}
				if(!validMinG && validMaxG) {
					new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "merci de sélectionner le nombre minimum des options.", 1500, NPosition.TOP_RIGHT); 
				}
				if(validMinG && !validMaxG) {
					new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "merci de ne pas dépasser le nombre maximum des options.", 1500, NPosition.TOP_RIGHT); 
				}
			}
		}
	}

	/**
	 * Commits the current product: a line with the same product and choices only gets its quantity
	 * raised, otherwise a new line is priced and added; then the choices are reset and the
	 * catalogue shown.
	 */
	public void addProduct_Options() throws BasicException {

		int index = existProduct();
		if (index == -1) {
			// Unit price is the sell price plus each option and dish price: 8.00 base, one paid
			// 1.50 option, one free option at 0.0 and a 2.00 dish give 11.50.
			double price = productCurrent.getPriceSell();
			for (OptionItemOrder optionItemOrder : listChoiceSupplement) {
				price += optionItemOrder.getPrice();
			}
			for (ProductTicket item : listProducts) {
				price += item.getPriceProduct();
			}
			// The line gets copies of the choice lists, so re-creating the working lists below
			// leaves its contents untouched.
			List<OptionItemOrder> listSupplement = new ArrayList<>();
			List<ItemOrderInfo> listIngredient = new ArrayList<>();
			List<ProductTicket> listPlat = new ArrayList<>();
			listSupplement.addAll(listChoiceSupplement);
			listIngredient.addAll(listChoiceIngredient);
			listPlat.addAll(listProducts);
			addTicketLine(productCurrent, price, listSupplement, listIngredient, listPlat);
		} else {
			AppLocal.ticketBorne.getLine(index).setMultiply(AppLocal.ticketBorne.getLine(index).getMultiply() + 1);
		}
		loadPanier();
		listChoiceSupplement = new ArrayList<>();
		listChoiceIngredient = new ArrayList<>();
		listProducts = new ArrayList<>();
		productCurrent = null;
		showCatalog();

	}

	/**
	 * After the order is built, extra products are offered when getAdditionnalProducts returns
	 * any; otherwise the customer goes straight to payment.
	 */
	public void nextStep() {
		try {
			itemsAdditionnals = dlSales.getAdditionnalProducts();
			if (itemsAdditionnals.size() > 0) {
				showAdditionnals();
			} else {
				choosePayment();
			}
		} catch (BasicException ex) {
			ex.printStackTrace();
			LogToFile.log("sever", null, ex);
		}
	}

	/**
	 * The catalogue pane is put back first so this scene shows it when displayed again, then the
	 * payment page is loaded from FXML, given this controller's scene and put on the application's
	 * panel.
	 */
	public void choosePayment() {
		showCatalog();
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fx/templates/borne/typePayment_page.fxml"));
			Parent rootNode = (Parent) loader.load();
			PaymentOrdercontroller controller = ((PaymentOrdercontroller) loader.getController());
			// Sized to the full screen dimensions and given the same two stylesheets as the other
			// kiosk scenes.
			Scene paymentScene = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth(), AppVarUtils.getScreenDimension().getHeight());
			paymentScene.getStylesheets().add("/styles/styles.css");
			paymentScene.getStylesheets().add("/styles/app.css");
			controller.initialize(m_App, scene);
			m_App.getFxPanel().setScene(paymentScene);
		} catch (BasicException | IOException ex) {
			ex.printStackTrace();
			LogToFile.log("sever", null, ex);
		}
	}

	private void showAdditionnals() throws BasicException {
		pane_order.getChildren().clear();
		pane_order.add(additionnal_pane, 0, 0);
		loadAdditionnals();
	}

	/**
	 * Fills the extras grid with one tile per product, five per row: a 1920 px screen gives (1920
	 * − 40) / 5 − 4 = 372 px wide tiles, 180 px high.
	 */
	public void loadAdditionnals() throws BasicException {
		name_category.setText("");
		button_additional.getChildren().clear();
		double widthBtn = dim.getWidth() - 40;
		for (ProductInfoExt product : itemsAdditionnals) {

			GridPane paneProduct = new GridPane();
			Button btnProdcut = new Button();
			paneProduct.setPrefWidth(widthBtn / 5 - 4);
			paneProduct.setPrefHeight(180);
			(paneProduct.getStyleClass()).add("cell_additionnal");
			(btnProdcut.getStyleClass()).add("cell_additionnal");
			double heightImage = paneProduct.getPrefHeight() * 0.75;
			double widthImage = paneProduct.getPrefWidth();
			boolean existImage = false;
			if (product.getPath() != null) {
				File image = m_FilerUtils.getFileFullPath("images/products/" + product.getPath());
				if (image.exists()) {
					Image imageFX = new Image(image.toURI().toString(), widthImage, heightImage, true, true);
					btnProdcut.setGraphic(new ImageView(imageFX));
					existImage = true;
				}
			}
			Label priceProduct = new Label(Formats.CURRENCY.formatValue(product.getPriceSell()));
			priceProduct.setStyle("-fx-text-fill: "+color_hex+";");
			priceProduct.setAlignment(Pos.TOP_RIGHT);
			priceProduct.setPrefWidth(paneProduct.getPrefWidth());
			priceProduct.setPrefHeight(paneProduct.getPrefHeight() * 0.05);
			// With an image the tile stacks the image button (75%), name (20%) and price; without
			// one the name is put on a 95% high button above the price.
			if (existImage) {
				Label nameProduct = new Label(product.getName());
				nameProduct.setPrefWidth(paneProduct.getPrefWidth());
				btnProdcut.setPrefWidth(paneProduct.getPrefWidth());
				btnProdcut.setPrefHeight(paneProduct.getPrefHeight() * 0.75);
				nameProduct.setPrefHeight(paneProduct.getPrefHeight() * 0.2);
				nameProduct.setAlignment(Pos.CENTER);
				paneProduct.add(btnProdcut, 0, 0);
				paneProduct.add(nameProduct, 0, 1);
				paneProduct.add(priceProduct, 0, 2);
			} else {
				btnProdcut.setPrefWidth(paneProduct.getPrefWidth());
				btnProdcut.setPrefHeight(paneProduct.getPrefHeight() * 0.95);
				btnProdcut.setText(product.getName());
				paneProduct.add(btnProdcut, 0, 0);
				paneProduct.add(priceProduct, 0, 1);
			}
			(btnProdcut).setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					chooseAdditionnal(product, paneProduct, btnProdcut);
				}
			});

			button_additional.getChildren().add(paneProduct);

		}
	}

	/**
	 * Toggles an extra product: a chosen tile and its button take the theme background, a second
	 * tap clears them to white and drops the product from listChoiceAdditionnals.
	 */
	public void chooseAdditionnal(ProductInfoExt product, GridPane paneProduct, Button btnProdcut) {
		if (existAdditionnal(product) == -1) {
			listChoiceAdditionnals.add(product);
			(paneProduct.getStyleClass()).remove("cell_additionnal");
			(paneProduct.getStyleClass()).add("cell_additionnal_selected");
			paneProduct.setStyle("-fx-background-color: "+color_hex+";");
			(btnProdcut.getStyleClass()).remove("cell_additionnal");
			(btnProdcut.getStyleClass()).add("cell_additionnal_selected");
			btnProdcut.setStyle("-fx-background-color: "+color_hex+";");
		} else {
			(paneProduct.getStyleClass()).remove("cell_additionnal_selected");
			(paneProduct.getStyleClass()).add("cell_additionnal");
			(btnProdcut.getStyleClass()).remove("cell_additionnal_selected");
			(btnProdcut.getStyleClass()).add("cell_additionnal");
			btnProdcut.setStyle("-fx-background-color: #ffffff;");
			paneProduct.setStyle("-fx-background-color: #ffffff;");
			listChoiceAdditionnals.remove(existAdditionnal(product));
		}
	}

	/**
	 * Last position of a chosen extra with the same product id, or -1.
	 */
	public int existAdditionnal(ProductInfoExt product) {
		int found = -1;
		int i = 0;
		for (ProductInfoExt item : listChoiceAdditionnals) {
			if (item.getID() == product.getID()) {
				found = i;
			}
			i++;
		}
		return found;
	}

	/**
	 * Each chosen extra becomes its own line at its sell price with empty choice lists; fresh
	 * lists per product keep lines from sharing list objects, and these lines are not merged
	 * through existProduct.
	 */
	public void paymentStep() {

		if (listChoiceAdditionnals.size() > 0) {
			for (ProductInfoExt product : listChoiceAdditionnals) {
				listChoiceSupplement = new ArrayList<>();
				listChoiceIngredient = new ArrayList<>();
				listProducts = new ArrayList<>();
				try {
					addTicketLine(product, product.getPriceSell(), listChoiceSupplement, listChoiceIngredient, listProducts);
				} catch (BasicException ex) {
					ex.printStackTrace();
					LogToFile.log("sever", null, ex);
				}
			}
			loadPanier();
		}
		choosePayment();
	}

	/**
	 * Toggles a dish item for one dish group: selecting adds a ProductTicket with quantity 1 at
	 * the item's sell price and the dish's index_carte, deselecting removes it by position; price
	 * and summary are then refreshed.
	 */
	public void chooseItem(ProductInfoExt item, CarteOrderInfo plat, GridPane paneItemPlat, Button btnItem, Label nameProduct) {

		if (existItem(item, plat) == -1) {
			(btnItem.getStyleClass()).remove("cell_borne");
			(btnItem.getStyleClass()).add("cell_borne_selected");
			btnItem.setStyle("-fx-background-color: "+color_hex+";");
			
			listProducts.add(new ProductTicket(plat.getId(), plat.getName(), item.getID(), item.getName(), 1,
					item.getPriceSell(), item.getPrinterID(), plat.getIndex_carte(), item.getRef_web(), plat.getRef_web()));
		} else {
			(btnItem.getStyleClass()).remove("cell_borne_selected");
			btnItem.setStyle("-fx-background-color: #F2F1F1;");
			(btnItem.getStyleClass()).add("cell_borne");
			listProducts.remove(existItem(item, plat));
		}
		price_product.setText(printPrice(getProductPrice()));
		printName();
	}

	/**
	 * Matches on product id, dish group id and index_carte together; the last match wins and -1
	 * means not chosen.
	 */
	public int existItem(ProductInfoExt item, CarteOrderInfo plat) {
		int found = -1;
		int i = 0;
		for (ProductTicket itemPlat : listProducts) {
			if (itemPlat.getIdProduct() == item.getID() && itemPlat.getIdCarte() == plat.getId() && itemPlat.getIndex_carte() == plat.getIndex_carte()) {
				found = i;
			}
			i++;
		}
		return found;
	}

	/**
	 * Adds the line's removed ingredients under an "Ingredients" header, five buttons per row
	 * (width / 5 − 7), adding 40 for the header and 50 per button to heightDetailLineReal.
	 */
	private void loadIngredientsLine(TicketLineInfo line) throws BasicException {
		double width = detail_line_pane.getPrefWidth() - 90;
		detail_line.setPrefWidth(width);
		Label nameOption = new Label("Ingredients");
		nameOption.setPrefHeight(40);
		heightDetailLineReal += 40;
		nameOption.setPrefWidth(width);
		detail_line.getChildren().add(nameOption);
		for (ItemOrderInfo ingredient : line.getListIngredients()) {
			Button btnOption = new Button(ingredient.getNameSupplement());
			btnOption.setPrefHeight(50);
			(btnOption.getStyleClass()).add("bg_d8d8d8");
			heightDetailLineReal += 50;
			btnOption.setPrefWidth((width / 5) - 7);
			detail_line.getChildren().add(btnOption);
		}
	}

	/**
	 * Groups the line's options under the product's option groups: a group's header and buttons
	 * are added only when at least one line entry belongs to it, resolved through
	 * getSuppelementById.
	 */
	private void loadSupplementLine(TicketLineInfo line) throws BasicException {
		List<SupplementProduct> optionsProduct = dlSales.getSupplementsByProduct(line.getProductID());
		for (SupplementProduct optionProduct : optionsProduct) {
			int found = -1;
			List<OptionItemOrder> optionsLine = new ArrayList<>();
			for (OptionItemOrder supplement : line.getListSupplements()) {
				SupplementItemInfo supplementDB = dlSales.getSuppelementById(supplement.getSupplement());
				if (optionProduct.getiD() == supplementDB.getId_supplement()) {
					found = 1;
					optionsLine.add(supplement);
				}
			}
			if (found != -1) {
				double width = detail_line_pane.getPrefWidth() - 90;
				detail_line.setPrefWidth(width);
				Label nameOption = new Label(optionProduct.getName());
				nameOption.setPrefHeight(40);
				heightDetailLineReal += 40;
				nameOption.setPrefWidth(width);
				detail_line.getChildren().add(nameOption);
				for (OptionItemOrder option : optionsLine) {
					Button btnOption = new Button(option.getNameSupplement());
					btnOption.setPrefHeight(50);
					(btnOption.getStyleClass()).add("bg_d8d8d8");
					heightDetailLineReal += 50;
					btnOption.setPrefWidth((width / 5) - 7);
					detail_line.getChildren().add(btnOption);
				}
			}
		}

	}

	/**
	 * Same grouping for menu dishes, matching line items to the product's dish groups by dish
	 * group id, with buttons of width / 5 − 5.
	 */
	private void loadPlatLine(TicketLineInfo line) throws BasicException {
		List<CarteOrderInfo> platsProduct = dlSales.getCartesByItem(line.getProductID());
		for (CarteOrderInfo platProduct : platsProduct) {
			int found = -1;
			List<ProductTicket> platLine = new ArrayList<>();
			for (ProductTicket item : line.getListProducts()) {
				if (platProduct.getId() == item.getIdCarte()) {
					found = 1;
					platLine.add(item);
				}
			}
			if (found != -1) {
				double width = detail_line_pane.getPrefWidth() - 90;
				Label namePlat = new Label(platProduct.getName());
				namePlat.setPrefHeight(40);
				heightDetailLineReal += 40;
				namePlat.setPrefWidth(width);
				detail_line.getChildren().add(namePlat);
				for (ProductTicket itemPlat : platLine) {
					Button btnPlat = new Button(itemPlat.getNameProduct());
					btnPlat.setPrefHeight(50);
					(btnPlat.getStyleClass()).add("bg_d8d8d8");
					heightDetailLineReal += 50;
					btnPlat.setPrefWidth((width / 5) - 5);
					detail_line.getChildren().add(btnPlat);
				}
			}
		}
	}

	/**
	 * Shows banner photo i from images/photosPub; a missing file leaves the previous image in
	 * place.
	 */
	private void SetImageSize(int i) {
		File image = m_FilerUtils.getFileFullPath("images/photosPub/" + listPhoto.get(i).getPath());
		if (image.exists()) {
			Image imageFX = new Image(image.toURI().toString(), widthPub, heightPub, false, false);
			pic.setSmooth(true);
			pic.setPreserveRatio(true);
			pic.setCache(true);
			pic.setImage(imageFX);
		}
	}

	/**
	 * Writes the working lists themselves into the edited line, reprices it with getProductPrice
	 * and reopens its detail view.
	 */
	private void validateUpdate() throws BasicException {
		currentLine.setListIngredients(listChoiceIngredient);
		currentLine.setListProducts(listProducts);
		currentLine.setListSupplements(listChoiceSupplement);
		currentLine.setPrice(getProductPrice());
		showDetailLine(currentLine);
	}

	/**
	 * Enters edit mode for currentLine: its choices are copied into fresh working lists, so
	 * cancelling leaves the line untouched until validateUpdate writes them back.
	 */
	public void showUpdate() {
		listChoiceIngredient = new ArrayList<>(currentLine.getListIngredients());
		listChoiceSupplement = new ArrayList<>(currentLine.getListSupplements());
		listProducts = new ArrayList<>(currentLine.getListProducts());
		try {
			ProductInfoExt produitLine = dlSales.getProductInfoById(currentLine.getProductID());
			productCurrent = produitLine;
			// The allowance is reduced by free options the line already uses on the main product:
			// option_free 2 with one free main option leaves optionFree 1.
			optionFree = produitLine.getOption_free();
			for (OptionItemOrder optionItemOrder : listChoiceSupplement) {
				if(optionItemOrder.getIdProduct() == -1) {
					optionFree -= optionItemOrder.getNumber_free();
				}
			}
			showNameLine(produitLine);
			showGridOption();
		} catch (BasicException | URISyntaxException ex) {
			ex.printStackTrace();
			LogToFile.log("sever", null, ex);
		}
	}

	/**
	 * Same scene switch as choosePayment but to the cancel page.
	 */
	public void cancelOrder() {
		showCatalog();
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fx/templates/borne/cancelOrder_page.fxml"));
			Parent rootNode = (Parent) loader.load();
			CancelOrdercontroller controller = ((CancelOrdercontroller) loader.getController());
			Scene cancelScene = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth(), AppVarUtils.getScreenDimension().getHeight());
			cancelScene.getStylesheets().add("/styles/styles.css");
			cancelScene.getStylesheets().add("/styles/app.css");
			controller.initialize(m_App, scene);
			m_App.getFxPanel().setScene(cancelScene);
		} catch (BasicException | IOException ex) {
			ex.printStackTrace();
			LogToFile.log("sever", null, ex);
		}
	}

	/**
	 * Drops the working choices: in edit mode the unchanged line's detail view is shown again,
	 * otherwise the product being configured is abandoned and the catalogue shown.
	 */
	public void cancelLine() {
		try {
			if(update) {
				listChoiceSupplement = new ArrayList<>();
				listChoiceIngredient = new ArrayList<>();
				listProducts = new ArrayList<>();
				showDetailLine(currentLine);
			}else {
				loadPanier();
				listChoiceSupplement = new ArrayList<>();
				listChoiceIngredient = new ArrayList<>();
				listProducts = new ArrayList<>();
				productCurrent = null;
				showCatalog();
			}
		} catch (BasicException ex) {
			ex.printStackTrace();
			LogToFile.log("sever", null, ex);
		}

	}

	/**
	 * Returns the position of the first ticket line for productCurrent whose ingredients, options
	 * and dishes match the current choices, or -1; a match is only used to raise that line's
	 * quantity.
	 */
	private int existProduct() {
		int exist = 0;
		int index = -1;
		int j = 0;
		for (TicketLineInfo line : AppLocal.ticketBorne.getLines()) {

			if (productCurrent.getID() == line.getProductID()) {
				// Counts pairs that match between the line and the new choices; equal pair counts
				// and list sizes on both sides mean the same set, e.g. [A, B] against [B, A] gives
				// 2 = 2 = 2.
				int sameOption = 0, sameIngredient = 0, samePlat = 0;
				exist = 1;
				for (ItemOrderInfo ingredientTicket : line.getListIngredients()) {
					for (ItemOrderInfo ingredientNew : listChoiceIngredient) {
						if (ingredientNew.getIdCarte() == ingredientTicket.getIdCarte()
								&& ingredientTicket.getIdProduct() == ingredientNew.getIdProduct()
								&& ingredientTicket.getSupplement() == ingredientNew.getSupplement()) {
							sameIngredient++;
						}
					}
				}
				for (OptionItemOrder ingredientTicket : line.getListSupplements()) {
					for (OptionItemOrder ingredientNew : listChoiceSupplement) {
						// Options also have to agree on numberOption.
						if (ingredientNew.getIdCarte() == ingredientTicket.getIdCarte()
								&& ingredientTicket.getIdProduct() == ingredientNew.getIdProduct()
								&& ingredientTicket.getSupplement() == ingredientNew.getSupplement()
								&& ingredientTicket.getNumberOption() == ingredientNew.getNumberOption()) {
							sameOption++;
						}
					}
				}
				for (ProductTicket platTicket : line.getListProducts()) {
					for (ProductTicket platNew : listProducts) {
						if (platNew.getIdCarte() == platTicket.getIdCarte() && platNew.getIdProduct() == platTicket.getIdProduct()
								&& platNew.getIndex_carte() == platTicket.getIndex_carte()) {
							samePlat++;
						}
					}
				}
				if (sameOption == line.getListSupplements().size() && sameOption == listChoiceSupplement.size()
						&& sameIngredient == line.getListIngredients().size()
						&& sameIngredient == listChoiceIngredient.size()
						&& samePlat == line.getListProducts().size() && samePlat == listProducts.size()) {
					exist = 1;
				} else {
					exist = 0;
				}
			}
			// The line is taken only when the ingredient and option list sizes also agree with the
			// current choices.
			if (exist == 1 && line.getListIngredients().size() == listChoiceIngredient.size()
					&& line.getListSupplements().size() == listChoiceSupplement.size()) {
				index = j;
				break;
			}
			j++;
		}
		return index;
	}

	private void loadMomentProduct() throws BasicException {
		loadProducts(momentProducts);
	}

	/**
	 * Builds an option item button graphic: image from images/supplements, or the bundled
	 * product.png when no file is found, above the name with the price on a second line when
	 * non-zero.
	 */
	private void addImage(Button btnIngredient, SupplementItemInfo optionItem) {

		String nameOption = optionItem.getName();
		if (optionItem.getPrice() != 0.00) {
			nameOption = nameOption + "\n" + Formats.CURRENCY.formatValue(optionItem.getPrice());
		}
		boolean existImage = false;
		double heightImage = (btnIngredient.getPrefHeight() * 0.7) * 0.8;
		double widthImage = (btnIngredient.getPrefWidth()) * 0.8;
		File image = null;
		if (optionItem.getPath() != null) {
			image = m_FilerUtils.getFileFullPath("images/supplements/" + optionItem.getPath());
		}
		if (image == null || !image.exists()) {
			try {
				image = new File(this.getClass().getResource("/com/telvozo/images/product.png").toURI());
			} catch (URISyntaxException ex) {
				LogToFile.log("sever", null, ex);
			}
		}
		// The image fits 80% of the button width keeping its ratio; the image label takes 70% of
		// the height and the name 30%, e.g. a 180 px button gives 144 px wide image and 126 / 54
		// px rows.
		if (image.exists()) {
			Image imageFX = new Image(image.toURI().toString(), widthImage, heightImage, true, true);
			Image imageGO = new Image(image.toURI().toString());
			ImageView iv2 = new ImageView();
			iv2.setImage(imageGO);
			iv2.setFitWidth(widthImage);
			iv2.setPreserveRatio(true);
			iv2.setSmooth(true);
			iv2.setCache(true);
			GridPane paneName = new GridPane();
			paneName.setPrefHeight(btnIngredient.getPrefHeight());
			paneName.setPrefWidth(btnIngredient.getPrefWidth());
			ImageView iv3 = new ImageView(imageFX);
			Label nameCategory = new Label(nameOption);
			nameCategory.setAlignment(Pos.CENTER);
			nameCategory.setWrapText(true);
			Label labelImage = new Label();
			labelImage.setAlignment(Pos.CENTER);
			labelImage.setGraphic(iv2);
			nameCategory.setPrefHeight(paneName.getPrefHeight() * 0.3);
			nameCategory.setPrefWidth(paneName.getPrefWidth());
			labelImage.setPrefHeight(paneName.getPrefHeight() * 0.7);
			labelImage.setPrefWidth(paneName.getPrefWidth());
			paneName.add(labelImage, 0, 0);
			paneName.add(nameCategory, 0, 1);
			btnIngredient.setGraphic(paneName);
			existImage = true;
		}
		if (!existImage) {
			btnIngredient.setText(nameOption);
		}
	}

	/**
	 * Same layout as addImage for a dish item from images/products, adding the price only when it
	 * is above zero.
	 */
	private void addImagePlat(Button btnIngredient, ProductInfoExt item) {

		String nameItem = item.getName();
		if (item.getPriceSell() > 0) {
			nameItem = nameItem + "\n" + Formats.CURRENCY.formatValue(item.getPriceSell());
		}
		boolean existImage = false;
		double heightImage = (btnIngredient.getPrefHeight() * 0.7) * 0.8;
		double widthImage = (btnIngredient.getPrefWidth()) * 0.8;
		File image = null;
		if (item.getPath() != null) {
			image = m_FilerUtils.getFileFullPath("images/products/" + item.getPath());
		}
		if (image == null || !image.exists()) {
			try {
				image = new File(this.getClass().getResource("/com/telvozo/images/product.png").toURI());
			} catch (URISyntaxException ex) {
				LogToFile.log("sever", null, ex);
			}
		}
		if (image.exists()) {
			Image imageFX = new Image(image.toURI().toString(), widthImage, heightImage, true, true);
			Image imageGO = new Image(image.toURI().toString());
			ImageView iv2 = new ImageView();
			iv2.setImage(imageGO);
			iv2.setFitWidth(widthImage);
			iv2.setPreserveRatio(true);
			iv2.setSmooth(true);
			iv2.setCache(true);
			GridPane paneName = new GridPane();
			paneName.setPrefHeight(btnIngredient.getPrefHeight());
			paneName.setPrefWidth(btnIngredient.getPrefWidth());
			ImageView iv3 = new ImageView(imageFX);
			Label nameCategory = new Label(nameItem);
			nameCategory.setAlignment(Pos.CENTER);
			nameCategory.setWrapText(true);
			Label labelImage = new Label();
			labelImage.setAlignment(Pos.CENTER);
			labelImage.setGraphic(iv2);
			nameCategory.setPrefHeight(paneName.getPrefHeight() * 0.3);
			nameCategory.setPrefWidth(paneName.getPrefWidth());
			labelImage.setPrefHeight(paneName.getPrefHeight() * 0.7);
			labelImage.setPrefWidth(paneName.getPrefWidth());
			paneName.add(labelImage, 0, 0);
			paneName.add(nameCategory, 0, 1);
			btnIngredient.setGraphic(paneName);
			existImage = true;
		}
		if (!existImage) {
			btnIngredient.setText(nameItem);
		}
	}

	/**
	 * Same layout for an option group header button, image from images/options and the group name
	 * only.
	 */
	private void addImageGOption(Button btnGOption, SupplementProduct option) {

		boolean existImage = false;
		double heightImage = (btnGOption.getPrefHeight() * 0.7) * 0.8;
		double widthImage = (btnGOption.getPrefWidth()) * 0.8;
		File image = null;
		if (option.getPath() != null) {
			image = m_FilerUtils.getFileFullPath("images/options/" + option.getPath());
		}
		if (image == null || !image.exists()) {
			try {
				image = new File(this.getClass().getResource("/com/telvozo/images/product.png").toURI());
			} catch (URISyntaxException ex) {
				LogToFile.log("sever", null, ex);
			}
		}

		if (image.exists()) {
			Image imageFX = new Image(image.toURI().toString(), widthImage, heightImage, true, true);
			Image imageGO = new Image(image.toURI().toString());
			ImageView iv2 = new ImageView();
			iv2.setImage(imageGO);
			iv2.setFitWidth(widthImage);
			iv2.setPreserveRatio(true);
			iv2.setSmooth(true);
			iv2.setCache(true);
			GridPane paneName = new GridPane();
			paneName.setPrefHeight(btnGOption.getPrefHeight());
			paneName.setPrefWidth(btnGOption.getPrefWidth());
			ImageView iv3 = new ImageView(imageFX);
			Label nameCategory = new Label(option.getName());
			nameCategory.setAlignment(Pos.CENTER);
			nameCategory.setWrapText(true);
			Label labelImage = new Label();
			labelImage.setAlignment(Pos.CENTER);
			labelImage.setGraphic(iv2);
			nameCategory.setPrefHeight(paneName.getPrefHeight() * 0.3);
			nameCategory.setPrefWidth(paneName.getPrefWidth());
			labelImage.setPrefHeight(paneName.getPrefHeight() * 0.7);
			labelImage.setPrefWidth(paneName.getPrefWidth());
			paneName.add(labelImage, 0, 0);
			paneName.add(nameCategory, 0, 1);
			btnGOption.setGraphic(paneName);
			existImage = true;
		}
		if (!existImage) {
			btnGOption.setText(option.getName());
		}
	}

	/**
	 * Product tile: image label at 75% of the button height, name at 20% and price at 5% aligned
	 * top right; the image fits 80% of the width, e.g. a 461 × 300 button gives a 369 px wide
	 * image in a 225 px row.
	 */
	private void addImageProduct(Button btnProduct, ProductInfoExt product) {

		boolean existImage = false;
		GridPane paneProduct = new GridPane();
		paneProduct.setPrefHeight(btnProduct.getPrefHeight());
		paneProduct.setPrefWidth(btnProduct.getPrefWidth());
		double heightImage = btnProduct.getPrefHeight() * 0.75;
		double widthImage = (btnProduct.getPrefWidth());
		Label priceProduct = new Label(Formats.CURRENCY.formatValue(product.getPriceSell()));
		priceProduct.setStyle("-fx-text-fill: "+color_hex+";");
		priceProduct.setAlignment(Pos.TOP_RIGHT);
		priceProduct.setPrefWidth(btnProduct.getPrefWidth());
		priceProduct.setPrefHeight(btnProduct.getPrefHeight() * 0.05);
		Label nameProduct = new Label(product.getName());
		nameProduct.setAlignment(Pos.CENTER);
		nameProduct.setPrefWidth(paneProduct.getPrefWidth());
		
		File image = null;
		if (product.getPath() != null) {
			image = m_FilerUtils.getFileFullPath("images/products/" + product.getPath());
		}
		if (image == null || !image.exists()) {
			try {
				image = new File(this.getClass().getResource("/com/telvozo/images/product.png").toURI());
			} catch (URISyntaxException ex) {
				LogToFile.log("sever", null, ex);
			}
		}
		if (image.exists()) {
			Image imageFX = new Image(image.toURI().toString(), widthImage, 0, true, true);
			Image imageTest = new Image(image.toURI().toString());
			ImageView iv3 = new ImageView(imageFX);
			ImageView iv2 = new ImageView();
			iv2.setImage(imageTest);
			iv2.setFitWidth(widthImage*0.8);
			iv2.setPreserveRatio(true);
			iv2.setSmooth(true);
			iv2.setCache(true);
			Label labelImage = new Label();
			labelImage.setAlignment(Pos.CENTER);
			labelImage.setGraphic(iv2);
			labelImage.setPrefHeight(btnProduct.getPrefHeight() * 0.75);
			labelImage.setPrefWidth(btnProduct.getPrefWidth());
			nameProduct.setPrefHeight(btnProduct.getPrefHeight() * 0.2);
			
			paneProduct.add(labelImage, 0, 0);
			paneProduct.add(nameProduct, 0, 1);
			paneProduct.add(priceProduct, 0, 2);
			btnProduct.setGraphic(paneProduct);
			existImage = true;
		}
		if (!existImage) {
			
			nameProduct.setPrefHeight(btnProduct.getPrefHeight()*0.95);
			paneProduct.add(nameProduct, 0, 0);
			paneProduct.add(priceProduct, 0, 1);
			btnProduct.setGraphic(paneProduct);
		}
	}
	
	/**
	 * Counts chosen entries whose item is one of this group's items; numberOption is not summed,
	 * and a query failure returns the count reached so far.
	 */
	private int sizeOptions(SupplementProduct option) {
		int size = 0;
		try {
			List<SupplementItemInfo> optionsItem = dlSales.getSuppelementsItemOrderAlpha(option.getiD());
			for (OptionItemOrder optionItem : listChoiceSupplement) {
				for (SupplementItemInfo supplement : optionsItem) {
					if (optionItem.getSupplement() == supplement.getiD()) {
						size++;
					}
				}
			}
			return size;
		}catch(BasicException ex) {
			ex.printStackTrace();
			return size;
		}
	}

	/**
	 * Builds a group header in panes[indexPane] with 200 px buttons, adding previous and next
	 * arrows that page through panesGO when the option groups outnumber one row.
	 */
	private void loadGOption(List<SupplementProduct> options) throws URISyntaxException, BasicException {

		firstGOptions.clear();
		goButtons.clear();
		GridPane paneGOptions = new GridPane();
		GridPane paneGOptionsWidthBtn = new GridPane();
		paneGOptions.setPrefHeight(panes[indexPane].getPrefHeight() * 0.2);
		paneGOptions.setPrefWidth(panes[indexPane].getPrefWidth());
		paneGOptionsWidthBtn.setPrefHeight(panes[indexPane].getPrefHeight() * 0.2);
		paneGOptionsWidthBtn.setPrefWidth(panes[indexPane].getPrefWidth());
		paneGOptionsWidthBtn.setStyle("-fx-background-color: #ffffff;");
		paneGOptions.setStyle("-fx-background-color: #ffffff;");
		int i = 0;
		ScrollPane scrollOption = new ScrollPane();
		scrollOption.setPrefHeight(panes[indexPane].getPrefHeight() * 0.8);
		scrollOption.setPrefWidth(panes[indexPane].getPrefWidth());
		paneOptions = new FlowPane();
		paneOptions.setPrefWidth(panes[indexPane].getPrefWidth() - 2);
		paneOptions.setPrefHeight((panes[indexPane].getPrefHeight() * 0.8) - 2);
		paneOptions.setHgap(5);
		paneOptions.setVgap(5);
		paneOptions.setAlignment(Pos.CENTER);
		int sizeGO = options.size();
		double widthGO = 200;
		// Groups per row from the pane width: 1000 px gives ceil(1000 / 200) = 5, and 12 option
		// groups then make ceil(12 / 5) = 3 pages.
		int supportedGO = (int) Math.ceil(paneGOptions.getPrefWidth() / widthGO);
		numberPageGO = (int) Math.ceil((double) sizeGO / supportedGO);
		// When there are more option groups than fit, the header loses 100 px for two 50 px arrow
		// panes and each button shares the remainder.
		if (sizeGO > supportedGO) {
			// add button previous and next to the gridpan
			paneGOptions.setPrefWidth(panes[indexPane].getPrefWidth() - 100);
			widthGO = paneGOptions.getPrefWidth() / supportedGO;
		}
		panesGO = new GridPane[numberPageGO];
		paneOptionsHeader = new GridPane();
		paneOptionsHeader.setVgap(2);
		paneOptionsHeader.setHgap(2);
		for (int j = 0; j < numberPageGO; j++) {
			panesGO[j] = new GridPane();
			panesGO[j].setVgap(2);
			panesGO[j].setHgap(2);
		}
		int rowSupported = supportedGO;
		int rowGO = 0;
		int indexGO = 0;
		pageGO = 0;
		if (ingredients.size() > 0) {
			Button btnGOption = new Button();
			btnGOption.setPrefHeight(paneGOptions.getPrefHeight());
			btnGOption.setPrefWidth(widthGO);
			btnGOption.getStyleClass().add("go-cell-borne");
			btnGOption.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						loadItemIngredient(ingredients, paneOptions);
					} catch (BasicException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});
			paneOptionsHeader.add(btnGOption, indexGO, 0);
			// Buttons go into column indexGO, row rowGO; after rowSupported rows the next column
			// starts.
			if (rowSupported - 1 == rowGO) {
				rowGO = 0;
				indexGO++;
			} else {
				rowGO++;
			}
		}
		for (SupplementProduct option : options) {
			Button btnGOption = new Button();
			btnGOption.setPrefHeight(paneGOptions.getPrefHeight());
			btnGOption.setPrefWidth(widthGO);
			addImageGOption(btnGOption, option);
			btnGOption.getStyleClass().add("go-cell-borne");
			btnGOption.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						loadItemOption(option, paneOptions);
					} catch (BasicException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});
			goButtons.put(option.getiD(), btnGOption);
			if (rowGO == 0) {
				firstGOptions.put(indexGO, option);
			}
			paneOptionsHeader.add(btnGOption, indexGO, rowGO);
			if (rowSupported - 1 == rowGO) {
				rowGO = 0;
				indexGO++;
			} else {
				rowGO++;
			}
		}
		for (CarteOrderInfo plat : plats) {
			Button btnGOption = new Button(plat.getName());
			btnGOption.setPrefHeight(paneGOptions.getPrefHeight());
			btnGOption.setPrefWidth(widthGO);
			btnGOption.getStyleClass().add("go-cell-borne");
			btnGOption.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						loadItemPlat(plat, paneOptions);
					} catch (BasicException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});
			if (rowGO == 0) {
				firstPlat.put(indexGO, plat);
			}
			paneOptionsHeader.add(btnGOption, indexGO, rowGO);
			if (rowSupported - 1 == rowGO) {
				rowGO = 0;
				indexGO++;
			} else {
				rowGO++;
			}
		}
		paneGOptions.add(paneOptionsHeader, 0, 0);
		loadItemOption(firstGOptions.get(pageGO), paneOptions);
		if (sizeGO > supportedGO) {
			FlowPane paneNext = new FlowPane();
			paneNext.setPrefHeight(paneGOptions.getPrefHeight());
			paneNext.setPrefWidth(50);
			FlowPane panePrevious = new FlowPane();
			panePrevious.setPrefHeight(paneGOptions.getPrefHeight());
			panePrevious.setPrefWidth(50);
			Button btnNext = new Button();
			Button btnPrevious = new Button();
			btnNext.setStyle("-fx-background-color: #ffffff;");
			btnPrevious.setStyle("-fx-background-color: #ffffff;");
			btnNext.setPrefWidth(50);
			btnNext.setPrefHeight(50);
			btnPrevious.setPrefWidth(50);
			btnPrevious.setPrefHeight(50);
			paneNext.getChildren().add(btnNext);
			panePrevious.getChildren().add(btnPrevious);
			Image imageNext = new Image(getClass().getResource("/com/telvozo/images/1rightarrow.png").toURI().toString(), 50, 50, false, false);
			Image imagebPrevious = new Image(getClass().getResource("/com/telvozo/images/1leftarrow.png").toURI().toString(), 50, 50, false, false);

			btnNext.setGraphic(new ImageView(imageNext));
			btnPrevious.setGraphic(new ImageView(imagebPrevious));
			btnNext.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Paging stays within 0 and numberPageGO − 1, and each page change shows the
					// first option group of the new page.
					if (pageGO < numberPageGO - 1) {
						pageGO++;
						paneGOptions.getChildren().clear();
						paneGOptions.add(panesGO[pageGO], 0, 0);
						try {
							loadItemOption(firstGOptions.get(pageGO), paneOptions);
						} catch (BasicException ex) {
							ex.printStackTrace();
							LogToFile.log("sever", null, ex);
						}
					}
				}
			});
			btnPrevious.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if (pageGO > 0) {
						pageGO--;
						paneGOptions.getChildren().clear();
						paneGOptions.add(panesGO[pageGO], 0, 0);
						try {
							loadItemOption(firstGOptions.get(pageGO), paneOptions);
						} catch (BasicException ex) {
							ex.printStackTrace();
							LogToFile.log("sever", null, ex);
						}
					}
				}
			});

			paneGOptionsWidthBtn.add(panePrevious, 0, 0);
			paneGOptionsWidthBtn.add(paneGOptions, 1, 0);
			paneGOptionsWidthBtn.add(paneNext, 2, 0);
		} else {
			paneGOptionsWidthBtn.add(paneGOptions, 0, 0);
		}
		scrollOption.setContent(paneOptions);
		panes[indexPane].add(paneGOptionsWidthBtn, 0, 0);
		panes[indexPane].add(scrollOption, 0, 1);
		indexPane++;
	}

	/**
	 * Shows one option group: resets every header highlight, highlights this group's button, and
	 * fills the grid five per row with its items in the order getSuppelementsItemOrderAlpha
	 * returns them.
	 */
	private void loadItemOption(SupplementProduct option, FlowPane paneOptions) throws BasicException {
		deselectButton(btnGIngredient);
		deselectBtnOption();
		deselectBtnPlat();
		selectButton(goButtons.get(option.getiD()));
		// Five buttons per row: a 958 px pane gives 958 / 5 − 5 = 186.6 px square buttons.
		double sizeIngredient = (paneOptions.getPrefWidth() / 5) - 5;
		paneOptions.getChildren().clear();
		List<SupplementItemInfo> optionsItem = dlSales.getSuppelementsItemOrderAlpha(option.getiD());

		for (SupplementItemInfo optionItem : optionsItem) {
			Button btnIngredient = new Button();
			btnIngredient.setPrefHeight(sizeIngredient);
			btnIngredient.setPrefWidth(sizeIngredient);
			addImage(btnIngredient, optionItem);
			int size = btnIngredient.getChildrenUnmodifiable().size();
			// Buttons are rebuilt on each load, so chosen items are pre-styled and re-registered
			// in buttonOptions for chooseOption to find later.
			if (existOption(optionItem) != -1) {
				buttonOptions.put(optionItem.getiD(), btnIngredient);
				(btnIngredient.getStyleClass()).add("cell_borne_selected");
				btnIngredient.setStyle("-fx-background-color: "+color_hex+";");
				// When the button already has child nodes, the last one gets the same style class
				// as the button.
				if (size > 0) {
					((btnIngredient.getChildrenUnmodifiable().get(btnIngredient.getChildrenUnmodifiable().size() - 1)).getStyleClass()).add("cell_borne_selected");
				}
			} else {
				(btnIngredient.getStyleClass()).add("cell_borne");
				if (size > 0) {
					((btnIngredient.getChildrenUnmodifiable().get(btnIngredient.getChildrenUnmodifiable().size() - 1)).getStyleClass()).add("cell_borne");
				}
			}
			btnIngredient.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					chooseOption(optionItem, btnIngredient, option);
				}
			});
			paneOptions.getChildren().add(btnIngredient);
		}

	}

	/**
	 * Shows one dish group's products from getProductsByPlat, five per row, pre-selecting those
	 * already in listProducts and toggling through chooseItem.
	 */
	private void loadItemPlat(CarteOrderInfo plat, FlowPane paneOptions) throws BasicException {

		deselectButton(btnGIngredient);
		deselectBtnOption();
		deselectBtnPlat();
		selectButton(platButtons.get(plat.getId()));

		double sizeBtnPlat = (paneOptions.getPrefWidth() / 5) - 5;
		paneOptions.getChildren().clear();
		List<ProductInfoExt> itemsPlat = dlSales.getProductsByPlat(plat.getId());
		for (ProductInfoExt item : itemsPlat) {
			GridPane paneItemPlat = new GridPane();
			String nameItem = item.getName();
			if (item.getPriceSell() > 0) {
				nameItem = nameItem + "\n" + Formats.CURRENCY.formatValue(item.getPriceSell());
			}
			Button btnItem = new Button();
			Label nameProduct = new Label(nameItem);
			btnItem.setPrefHeight(sizeBtnPlat);
			btnItem.setPrefWidth(sizeBtnPlat);

			addImagePlat(btnItem, item);
			if (existItem(item, plat) != -1) {
				(btnItem.getStyleClass()).add("cell_borne_selected");
				btnItem.setStyle("-fx-background-color: "+color_hex+";");
			} else {
				(btnItem.getStyleClass()).add("cell_borne");
			}
			btnItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					chooseItem(item, plat, paneItemPlat, btnItem, nameProduct);
				}
			});
			paneOptions.getChildren().add(btnItem);
		}
	}

	/**
	 * Shows the ingredient group as text buttons five per row, highlighting its header button and
	 * marking removed ingredients.
	 */
	private void loadItemIngredient(List<SupplementItemInfo> ingredients, FlowPane paneOptions) throws BasicException {

		selectButton(btnGIngredient);
		deselectBtnOption();
		deselectBtnPlat();
		double sizeIngredient = (paneOptions.getPrefWidth() / 5) - 5;
		paneOptions.getChildren().clear();
		for (SupplementItemInfo ingredient : ingredients) {
			Button btnIngredient = new Button(ingredient.getName());
			btnIngredient.setPrefHeight(sizeIngredient);
			btnIngredient.setPrefWidth(sizeIngredient);
			if (existIngredient(ingredient) != -1) {
				(btnIngredient.getStyleClass()).add("cell_borne_selected");
				btnIngredient.setStyle("-fx-background-color: "+color_hex+";");

			} else {
				(btnIngredient.getStyleClass()).add("cell_borne");
			}
			btnIngredient.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					chooseIngredient(ingredient, btnIngredient);
				}
			});
			paneOptions.getChildren().add(btnIngredient);
		}
	}

	/**
	 * Current unit price: sell price plus every option entry price and every dish price; free
	 * entries are stored at 0.0, so they add nothing.
	 */
	private double getProductPrice() {
		double price = productCurrent.getPriceSell();
		for (OptionItemOrder optionItemOrder : listChoiceSupplement) {
			price += optionItemOrder.getPrice();
		}
		for (ProductTicket item : listProducts) {
			price += item.getPriceProduct();
		}
		return price;
	}

	private String printPrice(double price) {
		return Formats.CURRENCY.formatValue(price);
	}

	/**
	 * Builds the option screen header with one button per group in order ingredients, option
	 * groups, dish groups, records each group's position in allGroupe, then shows the first group
	 * and sets indexAllG to 0.
	 */
	private void vloadAll(List<SupplementItemInfo> ingredients, List<SupplementProduct> options, List<CarteOrderInfo> plats) throws URISyntaxException, BasicException {

		// The first kind follows the same order as the positions below, so position 0 in allGroupe
		// is always the group loadFirst opens.
		if(ingredients.size() > 0) {
			firstElement = "ingredients";
		}else if(options.size() > 0) {
			firstElement = "options";
		}else if(plats.size() > 0) {
			firstElement = "plats";
		}
		allGroupe.clear();
		firstGOptions.clear();
		firstElementOfPage.clear();
		goButtons.clear();
		firstPlat.clear();
		platButtons.clear();
		paneGOptions = new GridPane();
		GridPane paneGOptionsWidthBtn = new GridPane();
		paneGOptions.setPrefHeight(panes[indexPane].getPrefHeight() * 0.2);
		paneGOptions.setPrefWidth(panes[indexPane].getPrefWidth());
		paneGOptionsWidthBtn.setPrefHeight(panes[indexPane].getPrefHeight() * 0.2);
		paneGOptionsWidthBtn.setPrefWidth(panes[indexPane].getPrefWidth());
		paneGOptionsWidthBtn.setStyle("-fx-background-color: #ffffff;");
		paneGOptions.setStyle("-fx-background-color: #ffffff;");
		int i = 0;
		ScrollPane scrollOption = new ScrollPane();
		scrollOption.setPrefHeight(panes[indexPane].getPrefHeight() * 0.8);
		scrollOption.setPrefWidth(panes[indexPane].getPrefWidth());
		paneOptions = new FlowPane();
		paneOptions.setPrefWidth(panes[indexPane].getPrefWidth() - 2);
		paneOptions.setPrefHeight((panes[indexPane].getPrefHeight() * 0.8) - 2);
		paneOptions.setHgap(5);
		paneOptions.setVgap(5);
		paneOptions.setAlignment(Pos.CENTER);
		paneOptions.setStyle("-fx-background-color: #F2F1F1;");
		
		int sizeGO = options.size();
		double widthGO = 150;
		// Buttons per row from 150 px buttons: a 1000 px pane gives ceil(1000 / 150) = 7; only
		// option groups count towards the pages.
		int supportedGO = (int) Math.ceil(paneGOptions.getPrefWidth() / widthGO);
		numberPageGO = (int) Math.ceil((double)sizeGO / (double)supportedGO);
		System.out.println("numberPageGO "+numberPageGO);
		// With 7 option groups and 6 per row on a 900 px pane, the header becomes 800 px and each
		// button 800 / 6 ≈ 133.3 px.
		if (sizeGO > supportedGO) {
			paneGOptions.setPrefWidth(panes[indexPane].getPrefWidth() - 100);
			widthGO = paneGOptions.getPrefWidth() / supportedGO;
		}
		panesGO = new GridPane[numberPageGO];
		paneOptionsHeader = new GridPane();
		paneOptionsHeader.setVgap(2);
		paneOptionsHeader.setHgap(2);
		for (int j = 0; j < numberPageGO; j++) {
			panesGO[j] = new GridPane();
			panesGO[j].setVgap(2);
			panesGO[j].setHgap(2);
		}
		rowSupported = supportedGO;
		int rowGO = 0;
		int indexGO = 0;
		pageGO = 0;
		indexGroupe = 0;
		if (ingredients.size() > 0) {
			btnGIngredient = new Button("Ingredients");
			btnGIngredient.setPrefHeight(paneGOptions.getPrefHeight());
			btnGIngredient.setPrefWidth(widthGO);
			btnGIngredient.getStyleClass().add("go-cell-borne");

			// put index for the button
			btnGIngredient.getProperties().put(DATA_KEY_INDEX, 0);

			// Reading the stored position and assigning it to indexAllG after loading keeps
			// nextOption continuing from the clicked group.
			btnGIngredient.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						int index = (int) btnGIngredient.getProperties().get(DATA_KEY_INDEX);
						System.out.println("index ing, "+index);
						loadItemIngredient(ingredients, paneOptions);
						indexAllG = index;
					} catch (BasicException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});
			allGroupe.put(indexGroupe, "ingredients");
			// The ingredient button goes into column 0 of row indexGO; the following buttons take
			// column rowGO of row indexGO, filling rowSupported columns before the next row.
			paneOptionsHeader.add(btnGIngredient, 0, indexGO);
			if (rowGO == 0) {
				firstElementOfPage.put(indexGO, "ingredients");
			}
			if (rowSupported - 1 == rowGO) {
				rowGO = 0;
				indexGO++;
			} else {
				rowGO++;
			}
			indexGroupe++;
		}
		for (SupplementProduct option : options) {
			Button btnGOption = new Button();
			btnGOption.setPrefHeight(paneGOptions.getPrefHeight());
			btnGOption.setPrefWidth(widthGO);
			addImageGOption(btnGOption, option);
			btnGOption.getStyleClass().add("go-cell-borne");
			// put index for the button
			btnGOption.getProperties().put(DATA_KEY_INDEX, indexGroupe);
			
			btnGOption.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						int index = (int) btnGOption.getProperties().get(DATA_KEY_INDEX);
						System.out.println("index , "+index);
						loadItemOption(option, paneOptions);
						indexAllG = index;
					} catch (BasicException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});
			allGroupe.put(indexGroupe, "options");
			groupeOption.put(indexGroupe, option);
			goButtons.put(option.getiD(), btnGOption);
			// A group starting a row is recorded there, so loadFirst and the paging handlers can
			// open it from the row index.
			if (rowGO == 0) {
				firstElementOfPage.put(indexGO, "options");
				firstGOptions.put(indexGO, option);
			}
			paneOptionsHeader.add(btnGOption, rowGO, indexGO);
			if (rowSupported - 1 == rowGO) {
				rowGO = 0;
				indexGO++;
			} else {
				rowGO++;
			}
			indexGroupe++;
		}
		for (CarteOrderInfo plat : plats) {
			Button btnPlat = new Button(plat.getName());
			btnPlat.setPrefHeight(paneGOptions.getPrefHeight());
			btnPlat.setPrefWidth(widthGO);
			btnPlat.getStyleClass().add("go-cell-borne");
			
			// put index for the button
			btnPlat.getProperties().put(DATA_KEY_INDEX, indexGroupe);
			
			btnPlat.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						loadItemPlat(plat, paneOptions);
						int index = (int) btnPlat.getProperties().get(DATA_KEY_INDEX);
						indexAllG = index;
					} catch (BasicException ex) {
						ex.printStackTrace();
						LogToFile.log("sever", null, ex);
					}
				}
			});
			allGroupe.put(indexGroupe, "plat");
			groupePlat.put(indexGroupe, plat);
			platButtons.put(plat.getId(), btnPlat);
			if (rowGO == 0) {
				firstElementOfPage.put(indexGO, "plat");
				firstPlat.put(indexGO, plat);
			}
			paneOptionsHeader.add(btnPlat, rowGO, indexGO);
			if (rowSupported - 1 == rowGO) {
				rowGO = 0;
				indexGO++;
			} else {
				rowGO++;
			}
			indexGroupe++;
		}
		paneGOptions.add(paneOptionsHeader, 0, 0);
		
		// load first element
		loadFirst(firstElement, paneOptions);
		// Position 0 matches the group loadFirst just opened.
		indexAllG = 0;
		paneGOptionsWidthBtn.add(paneGOptions, 0, 0);
		scrollOption.setContent(paneOptions);
		panes[indexPane].add(paneGOptionsWidthBtn, 0, 0);
		panes[indexPane].add(scrollOption, 0, 1);
		indexPane++;
	}
	
	/**
	 * Puts every option group header button back to the unselected class with a white border.
	 */
	private void deselectBtnOption() {	
		for (Button btnGOption : goButtons.values()) {
			if(btnGOption.getStyleClass().contains("go-cell-borne-selected")) {
				btnGOption.getStyleClass().remove("go-cell-borne-selected");
			}
			if(!btnGOption.getStyleClass().contains("go-cell-borne")) {
				btnGOption.getStyleClass().add("go-cell-borne");
			}
			btnGOption.setStyle("-fx-border-color: #ffffff;");
		}
	}
	
	/**
	 * Same reset for the dish group header buttons.
	 */
	private void deselectBtnPlat() {
		for (Button btnPlat : platButtons.values()) {
			if(btnPlat.getStyleClass().contains("go-cell-borne-selected")) {
				btnPlat.getStyleClass().remove("go-cell-borne-selected");
			}
			if(!btnPlat.getStyleClass().contains("go-cell-borne")) {
				btnPlat.getStyleClass().add("go-cell-borne");
			}
			btnPlat.setStyle("-fx-border-color: #ffffff;");
		}
	}
	
	/**
	 * Marks a header button as selected with a theme-coloured border; a null button is ignored.
	 */
	private void selectButton(Button btn) {
		if(btn != null) {
			if(btn.getStyleClass().contains("go-cell-borne")) {
				btn.getStyleClass().remove("go-cell-borne");
			}
			if(!btn.getStyleClass().contains("go-cell-borne-selected")) {
				btn.getStyleClass().add("go-cell-borne-selected");
			}
			btn.setStyle("-fx-border-color: "+color_hex+";");
		}
	}
	
	/**
	 * Undoes selectButton; null is ignored.
	 */
	private void deselectButton(Button btn) {
		if(btn != null) {
			if(btn.getStyleClass().contains("go-cell-borne-selected")) {
				btn.getStyleClass().remove("go-cell-borne-selected");
			}
			if(!btn.getStyleClass().contains("go-cell-borne")) {
				btn.getStyleClass().add("go-cell-borne");
			}
			btn.setStyle("-fx-border-color: #ffffff;");
		}
	}
	
	/**
	 * Opens the first group by kind; for options and dishes it uses the group starting row pageGO,
	 * which is 0 right after vloadAll, and an unknown or empty kind does nothing.
	 */
	private void loadFirst(String firstElement, FlowPane paneOptions) throws BasicException {
		if(firstElement != null && !firstElement.isEmpty()) {
			switch(firstElement) {
			case "ingredients" : loadItemIngredient(ingredients, paneOptions); break;
			case "options" : loadItemOption(firstGOptions.get(pageGO), paneOptions); break;
			case "plats" : loadItemPlat(firstPlat.get(pageGO), paneOptions); break;
			}
		}
	}
	
	// scales an image up by repeating each pixel scaleFactor times in both directions
    private Image resample(Image input, int scaleFactor) {
        // Width and height are truncated to whole pixels; the output is W·S by H·S, so a 10 × 8
        // image with scale 6 becomes 60 × 48.
        final int W = (int) input.getWidth();
        final int H = (int) input.getHeight();
        final int S = scaleFactor;

        final WritableImage output = new WritableImage(
                W * S,
                H * S
        );

        final PixelReader reader = input.getPixelReader();
        final PixelWriter writer = output.getPixelWriter();

        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                final int argb = reader.getArgb(x, y);
                for (int dy = 0; dy < S; dy++) {
                    for (int dx = 0; dx < S; dx++) {
                        // Source pixel (2, 3) with scale 6 fills x 12 to 17 and y 18 to 23 of the
                        // output.
                        writer.setArgb(x * S + dx, y * S + dy, argb);
                    }
                }
            }
        }

        return output;
    }

}
