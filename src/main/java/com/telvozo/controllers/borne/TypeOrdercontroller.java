/*
 * Builds the kiosk screen where a customer picks the "Sur Place" or "A Emporter" order type.
 * initialize paints the configured color, loads a logo and builds each button's graphic as a
 * two-row grid of icon over label. It then replaces the shared AppLocal.ticketBorne with a fresh
 * ticket, so a choice handler must only run after initialize. Each handler stamps its type on that
 * ticket, then showNext swaps the app panel to the catalog page.
 */
package com.telvozo.controllers.borne;

import com.telvozo.basic.BasicException;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.ColorUtils;
import com.telvozo.pos.util.LogToFile;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;

public class TypeOrdercontroller {
    private JRootApp m_App;
    private Scene scene;
    private String color_hex;
    @FXML 
    FlowPane main_pane;
    @FXML
    Button btn_sp,btn_emp;
    @FXML ImageView logo;
    @FXML GridPane center_pane;
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

    public void initialize(JRootApp app,Scene scene) throws BasicException{
        this.m_App=app;
        this.scene = scene;
        color_hex = ColorUtils.getColor(AppLocal.color_borne);

        main_pane.setStyle("-fx-background-color: "+color_hex+";");
        btn_sp.setStyle("-fx-text-fill: "+color_hex+";");
        btn_emp.setStyle("-fx-text-fill: "+color_hex+";");
      
        try {
            // The logo box is 70% of the usable width and 20% of the usable height, after 20 and
            // 10 px of padding; e.g. a 1020x510 pane gives (1000*0.7)x(500*0.2) = 700x100, and
            // preserveRatio makes the image fit inside it.
            double widthImage = (center_pane.getPrefWidth()-20)*0.7;
            double heightImage = (center_pane.getPrefHeight()-10)*0.2;
            
            Image img_logo = new Image(getClass().getResource("/com/telvozo/images/restau.png").toURI().toString(),widthImage,heightImage,true,true);
                    
                    // A custom logo replaces the bundled one only when a name is configured and
                    // the file ~/images/logos/<name> exists; otherwise the bundled image stays.
                    if(AppLocal.logo_main !=null && !AppLocal.logo_main.isEmpty())
                    {
                        String path = AppLocal.logo_main;
                        File image_path = new File(new File(System.getProperty("user.home")), "images/logos/"+path);
                        if(image_path.exists())
                        {
                           img_logo = new Image(image_path.toURI().toString(),widthImage,heightImage,true,true);
                        }
                    }

            logo.setSmooth(true);
            logo.setPreserveRatio(true);
            logo.setImage(img_logo);
            // Each choice pane is half the usable width and 60% of the usable height less 10; with
            // the same 1020x510 pane that is 500 wide and 500*0.6-10 = 290 high.
            double width =  ((center_pane.getPrefWidth()-20)*0.5);
            double height = ((center_pane.getPrefHeight()-10)*0.6)-10;
            GridPane paneSp = new GridPane();
            GridPane paneEmp = new GridPane();
            Label iconSP = new Label();
            Label iconEMP = new Label();
            Label nameSP = new Label("Sur Place");
            Label nameEMP = new Label("A Emporter");
            paneSp.setPrefHeight(height);
            paneSp.setPrefWidth(width);
            paneEmp.setPrefHeight(height);
            paneEmp.setPrefWidth(width);
            iconSP.setAlignment(Pos.CENTER);
            iconEMP.setAlignment(Pos.CENTER);
            nameSP.setAlignment(Pos.CENTER);
            nameEMP.setAlignment(Pos.CENTER);
            nameSP.setStyle("-fx-text-fill: "+color_hex+";");
            nameSP.getStyleClass().add("text-size-20");
            nameEMP.setStyle("-fx-text-fill: "+color_hex+";");
            nameEMP.getStyleClass().add("text-size-20");
            nameSP.setWrapText(true);
            nameEMP.setWrapText(true);
            // The icon takes the top 70% of its pane and the caption the bottom 30%, both at full
            // pane width.
            iconSP.setPrefHeight(paneSp.getPrefHeight()*0.7);
            iconSP.setPrefWidth(paneSp.getPrefWidth());
            iconEMP.setPrefHeight(paneEmp.getPrefHeight()*0.7);
            iconEMP.setPrefWidth(paneEmp.getPrefWidth());
            nameSP.setPrefHeight(paneSp.getPrefHeight()*0.3);
            nameSP.setPrefWidth(paneSp.getPrefWidth());
            nameEMP.setPrefHeight(paneEmp.getPrefHeight()*0.3);
            nameEMP.setPrefWidth(paneEmp.getPrefWidth());
            
            // Both icons are scaled to fit a 150x150 box whatever the pane size.
            Image img_sp = new Image(getClass().getResource("/com/telvozo/images/surplace.png").toURI().toString(),150,150,true,true);
            Image img_emp = new Image(getClass().getResource("/com/telvozo/images/emporter.png").toURI().toString(),150,150,true,true);
            
            iconSP.setGraphic(new ImageView(img_sp));
            iconEMP.setGraphic(new ImageView(img_emp));
            paneSp.add(iconSP, 0, 0);
            paneSp.add(nameSP, 0, 1);
            
            paneEmp.add(iconEMP, 0, 0);
            paneEmp.add(nameEMP, 0, 1);
            
            btn_sp.setGraphic(paneSp);
            btn_emp.setGraphic(paneEmp);
            
        } catch (URISyntaxException ex) {
            LogToFile.log("sever", null, ex);
        }
       // Runs last, so every visit to this screen starts a new ticket bound to the current cash
       // session and time.
       initTicketBorne();
    }
    
    public void chooseSurPlace()
    {
        // The type must be set before showNext, because the catalog works on the same shared
        // ticket.
        AppLocal.ticketBorne.setType("Sur Place");
        showNext();
    }
    
    public void showNext()
    {
      try {
          // Loads the catalog layout, sizes its scene to the screen, and adds both stylesheets. It
          // initializes the controller with that scene before the panel shows it; on a load or
          // init error the error is logged and the current scene stays.
          FXMLLoader loader = new FXMLLoader(getClass().getResource("/fx/templates/borne/catalog_page.fxml"));
          Parent rootNode = loader.load();
          CatalogueController controller = loader.getController();
          Scene catalogScene = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth(),AppVarUtils.getScreenDimension().getHeight());
          catalogScene.getStylesheets().add("/styles/styles.css");
          catalogScene.getStylesheets().add("/styles/app.css");
          controller.initialize(m_App,catalogScene);
          m_App.getFxPanel().setScene(catalogScene);
      } catch (BasicException | IOException ex) {
          LogToFile.log("sever", null, ex);
      }
    }

    public void chooseEmporter()
    {
        AppLocal.ticketBorne.setType("A Emporter");
        showNext();
    }
    private void initTicketBorne()
    {
        // Overwrites any previous kiosk ticket, discarding whatever it held.
        AppLocal.ticketBorne = new TicketInfo();
        AppLocal.ticketBorne.setActiveCash(m_App.getActiveCashIndex());
        AppLocal.ticketBorne.setDate(new Date());
    }
    
}
