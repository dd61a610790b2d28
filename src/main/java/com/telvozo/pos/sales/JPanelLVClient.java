/*
 * Swing panel for picking a delivery customer and address. Search text is sent to
 * DataLogicCustomers, and the matching customers fill the left list. Selecting a customer loads
 * its addresses into the right list. Add can create a customer, an address, or both, with
 * coordinates from a geocoding lookup. Choose passes the selected ids to the rest of the
 * application through static AppLocal fields and returns to the view named by AppLocal.view_back.
 * Activate resets the panel each time it is shown and, in change-address mode, preselects
 * AppLocal.customer_to_change.
 */
package com.telvozo.pos.sales;

import com.google.maps.model.LatLng;
import com.telvozo.dao.DataLogicCustomers;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.forms.JPanelView;
import com.telvozo.pos.ticket.AddressInfo;
import com.telvozo.pos.util.LogToFile;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import se.walkercrou.places.AddressFinderHelper;

/**
 *
 * The customer and the address of a delivery: found by phone or name, or added with its coordinates;
 * or a new address for the customer of the order (changeAddress)
 */
public class JPanelLVClient extends JPanel implements JPanelView {

    /**
     * Used only by back to switch the application's view.
     */
    private final AppView m_App;
    private final DataLogicCustomers dlCustomers;
    final JTextField m_jSearch = new JTextField(20);
    final DefaultListModel<CustomerInfoExt> m_customers = new DefaultListModel<>();
    final JList<CustomerInfoExt> m_jCustomers = new JList<>(m_customers);
    final DefaultListModel<AddressInfo> m_addresses = new DefaultListModel<>();
    final JList<AddressInfo> m_jAddresses = new JList<>(m_addresses);
    final JTextField m_jName = new JTextField(15);
    final JTextField m_jPhone = new JTextField(10);
    final JTextField m_jAddress = new JTextField(25);
    final JTextField m_jZipCode = new JTextField(6);
    final JTextField m_jCity = new JTextField(12);
    final JLabel m_jMessage = new JLabel(" ");

    public JPanelLVClient(AppView app) {
        m_App = app;
        // The bean is looked up by a string key and cast, so a bean of another type under that key
        // throws ClassCastException here.
        dlCustomers = (DataLogicCustomers) app.getBean("com.telvozo.dao.DataLogicCustomers");
        setLayout(new BorderLayout(5, 5));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Téléphone ou nom"));
        top.add(m_jSearch);
        top.add(button("Rechercher", this::search));
        // Pressing Enter in the search field runs the same search as the button.
        m_jSearch.addActionListener(e -> search());
        // A null phone is shown as empty text instead of the word "null".
        m_jCustomers.setCellRenderer((list, c, index, selected, focus) -> label(c.getName() + "   " + (c.getPhone() == null ? "" : c.getPhone()), selected, list));
        m_jAddresses.setCellRenderer((list, a, index, selected, focus) -> label(a.getAddress() + ", " + a.getZipCode() + " " + a.getCity(), selected, list));
        // Every selection change reloads the address list, so it always follows the selected
        // customer and is simply cleared when nothing is selected.
        m_jCustomers.addListSelectionListener(e -> loadAddresses());
        JPanel lists = new JPanel(new GridLayout(1, 2, 5, 5));
        lists.add(new JScrollPane(m_jCustomers));
        lists.add(new JScrollPane(m_jAddresses));
        JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT));
        form.add(new JLabel("Nom"));
        form.add(m_jName);
        form.add(new JLabel("Tél."));
        form.add(m_jPhone);
        form.add(new JLabel("Adresse"));
        form.add(m_jAddress);
        form.add(new JLabel("CP"));
        form.add(m_jZipCode);
        form.add(new JLabel("Ville"));
        form.add(m_jCity);
        form.add(button("Ajouter", this::add));
        JPanel bottom = new JPanel(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("Choisir", this::choose));
        buttons.add(button("Retour", this::back));
        bottom.add(form, BorderLayout.NORTH);
        bottom.add(m_jMessage, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        add(lists, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Wraps a Runnable so the panel's methods can be passed as method references.
     */
    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * The label is opaque only when selected, so the selection background shows on the selected
     * row alone and other rows stay transparent.
     */
    private static JLabel label(String text, boolean selected, JList<?> list) {
        JLabel label = new JLabel(text);
        label.setOpaque(selected);
        label.setBackground(list.getSelectionBackground());
        return label;
    }

    void search() {
        m_customers.clear();
        m_addresses.clear();
        // Blank search text leaves both lists empty without querying the database.
        if (!m_jSearch.getText().trim().isEmpty()) {
            try {
                m_customers.addAll(dlCustomers.searchCustomers(m_jSearch.getText().trim()));
            } catch (Exception ex) {
                // Failures are only logged, so the user just sees an empty list.
                LogToFile.log("sever", null, ex);
            }
        }
    }

    private void loadAddresses() {
        m_addresses.clear();
        CustomerInfoExt customer = m_jCustomers.getSelectedValue();
        if (customer != null) {
            try {
                m_addresses.addAll(dlCustomers.getAddresses(customer.getId()));
                // The first address is preselected so choose can work at once; on an empty list
                // JList ignores this index and nothing is selected.
                m_jAddresses.setSelectedIndex(0);
            } catch (Exception ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    /** A new customer with his address, or a new address for the customer chosen */
    void add() {
        // The address is checked first, so a missing address never creates a customer.
        if (m_jAddress.getText().trim().isEmpty()) {
            m_jMessage.setText("Saisir l'adresse");
            return;
        }
        try {
            CustomerInfoExt customer = m_jCustomers.getSelectedValue();
            // A filled name always creates a new customer, even when one is already selected, and
            // the list is cut down to that customer.
            if (!m_jName.getText().trim().isEmpty()) {
                customer = dlCustomers.addCustomer(m_jName.getText().trim(), m_jPhone.getText().trim());
                m_customers.clear();
                m_customers.addElement(customer);
            }
            // With no name and no selected customer, nothing is saved.
            if (customer == null) {
                m_jMessage.setText("Saisir le nom du client");
                return;
            }
            // The query is built as "address, zip city"; empty zip or city fields still leave
            // their separators in the string.
            LatLng position = AddressFinderHelper.localizationAddress(m_jAddress.getText().trim() + ", " + m_jZipCode.getText().trim() + " " + m_jCity.getText().trim());
            // A failed lookup only shows a warning; the address is still saved with coordinates
            // 0.0, 0.0.
            m_jMessage.setText(position == null ? "Votre adresse ne peut pas être géolocaliser." : " ");
            dlCustomers.addAddress(customer.getId(), m_jAddress.getText().trim(), m_jZipCode.getText().trim(), m_jCity.getText().trim(),
                    position == null ? 0.0 : position.lat, position == null ? 0.0 : position.lng);
            // If this customer was already selected, the selection does not change and the
            // listener does not fire, so the explicit reload below is what shows the new address.
            m_jCustomers.setSelectedValue(customer, true);
            loadAddresses();
            // Fields are cleared only after a successful save, so text typed before a failure
            // stays for a retry.
            for (JTextField field : new JTextField[]{m_jName, m_jPhone, m_jAddress, m_jZipCode, m_jCity}) {
                field.setText("");
            }
        } catch (Exception ex) {
            // If addCustomer succeeded but addAddress failed, the new customer is already saved
            // and shown in the list without an address.
            m_jMessage.setText("L'enregistrement a échoué.");
            LogToFile.log("sever", null, ex);
        }
    }

    void choose() {
        CustomerInfoExt customer = m_jCustomers.getSelectedValue();
        AddressInfo address = m_jAddresses.getSelectedValue();
        // Both a customer and an address must be selected before anything is passed on.
        if (customer == null || address == null) {
            m_jMessage.setText("Choisir le client et son adresse");
            return;
        }
        // The choice reaches other views only through these static fields. Clearing changeAddress
        // stops the next activate from preselecting customer_to_change again.
        AppLocal.Client_ID = customer.getId();
        AppLocal.Address_ID = address.getId();
        AppLocal.demandeLivraison = true;
        AppLocal.changeAddress = false;
        back();
    }

    void back() {
        m_App.getAppUserView().showView(AppLocal.view_back);
    }

    @Override
    public void activate() {
        // All search state and lists are reset each time the panel is shown, so earlier results
        // never carry over.
        m_jSearch.setText("");
        m_jMessage.setText(" ");
        m_customers.clear();
        m_addresses.clear();
        // Selecting index 0 fires the selection listener, which loads this customer's addresses
        // and selects the first one.
        if (AppLocal.changeAddress && AppLocal.customer_to_change != null) {
            m_customers.addElement(AppLocal.customer_to_change);
            m_jCustomers.setSelectedIndex(0);
        }
    }
}
