package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.admin.DataLogicAdmin;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductSizeInfo;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.BarCodeValidator;
import com.telvozo.pos.util.LogToFile;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class Controller {

	private AppView m_App;
	private DataLogicSales dlSales;
	private DataLogicAdmin dlAdmin;
	protected List<CategoryInfo> categories;
	private List<OptionItemOrder> listChoiceSupplement;
	private List<ItemOrderInfo> listChoiceIngredient;
	private List<ProductTicket> listProducts;
	
	private String typeOrder;
	private Scene scene;
	

	private boolean mode_edition;
	private double discountSp;
	private double discountEmp;
	private double discountLv;
	private double discountBar;
	private double discountTerasse;
	private double discountHH;

	@FXML
	GridPane pane_balance;

	@FXML
	Button btn_customer;

	@FXML
	Button btn_bar;

	@FXML
	Button btn_attente;

	@FXML
	Button label_qte;

	@FXML
	Label text_total;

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
	GridPane gridTotal;

	@FXML
	Button btn_next;

	@FXML
	Button btn_encaisse;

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
	GridPane first_pane_catalog;

	@FXML
	TextField jTextFieldBarCodeScanner;

	@FXML
	GridPane pane_label_qte;

	@FXML
	TextField jTextFieldQRCodeScanner;

	@FXML
	Button btn_qr;

	private double widthPane_label_qte;

	private void loadPaneCatalog() throws BasicException {
		first_pane_catalog.getChildren().clear();
		if ("venteDetail".equals(AppLocal.licence)) {
			if (this.isBalanceConnected) {
				pane_balance.setPrefWidth(pane_catalog.getPrefWidth() * 0.2);
				pane_categories.setPrefWidth(pane_catalog.getPrefWidth() * 0.8);
				first_pane_catalog.add(pane_balance, 0, 0);
				first_pane_catalog.add(pane_categories, 1, 0);
			} else {
				pane_categories.setPrefWidth(pane_catalog.getPrefWidth());
				first_pane_catalog.add(pane_categories, 0, 0);
			}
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

			button_order.setPrefWidth(pane_catalog.getPrefWidth() * 0.2);
			pane_categories.setPrefWidth(pane_catalog.getPrefWidth() * 0.8);
			first_pane_catalog.add(button_order, 0, 0);
			first_pane_catalog.add(pane_categories, 1, 0);

			// generate gridPane choice type order
			listButton.add(button_sp);
			listButton.add(button_emp);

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
		gridTotal.setPrefHeight(Math.round((dim.getHeight() - 55) * 0.18));
		btn_next.setPrefHeight(gridTotal.getPrefHeight() * 0.50);
		text_total.setPrefHeight(gridTotal.getPrefHeight() * 0.50);
		btn_encaisse.setPrefWidth(gridTotal.getPrefWidth());
		gridTotal.getChildren().clear();

		gridTotal.add(btn_next, 0, 0);
		gridTotal.add(text_total, 0, 1);
	}

	public void loadButtonCaisse() throws BasicException {
		
		this.has_discount_permission = dlAdmin.hasPermission(m_App.getAppUserView().getUser().getId(), "2");
		this.has_drawer_permission = dlAdmin.hasPermission(m_App.getAppUserView().getUser().getId(), "0");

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
		double heightBtn = (dim.getHeight() - 55) / this.buttonsCaisse.size();
		for (int i = 0; i < this.buttonsCaisse.size(); i++) {
			this.buttonsCaisse.get(i).setPrefHeight(heightBtn);
			this.button_caisse.add(this.buttonsCaisse.get(i), 0, i);
		}
		
	}

	public void edit() {
		if (mode_edition) {
			mode_edition = false;
			btn_edition.setText("Activer \n Edition");
		} else {
			mode_edition = true;
			btn_edition.setText("Désactiver \n Edition");
		}
	}

	private void laodPopUpSizeProduct(ProductInfoExt product) {
		if (product.isMany_size()) {
			List<ProductSizeInfo> listSizes = new ArrayList<>();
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
									loadPopOptions(product, product.getM_dPriceSell(), sizeProduct.getLabel_size(),sizeProduct.getName());
								} else {
									loadPopOptions(product, sizeProduct.getPrice(), sizeProduct.getLabel_size(),sizeProduct.getName());
								}
							}
						} catch (BasicException | IOException ex) {
							LogToFile.log("sever", (String) null, ex);
						}
					}
				});

			} catch (IOException ex) {
				LogToFile.log("sever", (String) null, ex);
			}
		} else {
			try {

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
				LogToFile.log("sever", (String) null, ex);
			}
		}
	}	
	
	
	public void isBarCodeUpdated(String codeBar) {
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
				LogToFile.log("sever", (String) null, ex);
			}
		} else {
			if (jTextFieldBarCodeScanner.getText().length() > 18) {
				jTextFieldBarCodeScanner.setText("");
				isFirstBarCode = false;
			}
		}

	}

	public void initBarCodeScanner() {
		this.currentInitBarCode = new Date().getTime();
		this.jTextFieldBarCodeScanner.setVisible(true);
		this.jTextFieldBarCodeScanner.requestFocus();
		jTextFieldBarCodeScanner.setText("");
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
		}, 0, 2000);
	}

	
	public void initQRCodeScanner() {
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
		}, 0, 2000);
		
	}
	
	private long currentInitBarCode = new Date().getTime();
	private boolean isFirstBarCode = false;
	private Timer bar_timer;

	private long currentInitQRCode = new Date().getTime();
	private boolean isFirstQRCode = false;
	private Timer qr_timer;
	
	private int heightType;
	private Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();	

	private Timer m_timer;
	
	private List<Button> listButton;
	private List<Button> buttonsCaisse;
	
	
	private boolean existSize1;
	private boolean existSize2;
	private boolean existSize3;
	private boolean scanQR;
	private boolean has_discount_permission;
	private boolean has_drawer_permission;
	private boolean isBalanceConnected;

}
