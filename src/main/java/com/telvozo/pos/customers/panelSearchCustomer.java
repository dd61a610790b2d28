/*
 * Swing screen for picking a customer. search queries DataLogicCustomers with the trimmed text and
 * fills the list; choose stores the selected id in AppLocal.Client_ID and returns to
 * AppLocal.view_back, where the caisse panel picks the id up when it is activated. activate
 * empties the field and the results each time the screen is shown.
 */
package com.telvozo.pos.customers;

import com.telvozo.dao.DataLogicCustomers;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.forms.JPanelView;
import com.telvozo.pos.util.LogToFile;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 *
 * The search of a customer of the caisse, by name or phone
 */
public class panelSearchCustomer extends JPanel implements JPanelView {

    private final AppView m_App;
    private final DataLogicCustomers dlCustomers;
    final JTextField m_jSearch = new JTextField(25);
    final DefaultListModel<CustomerInfoExt> m_customers = new DefaultListModel<>();
    final JList<CustomerInfoExt> m_jCustomers = new JList<>(m_customers);

    public panelSearchCustomer(AppView app) {
        m_App = app;
        dlCustomers = (DataLogicCustomers) app.getBean("com.telvozo.dao.DataLogicCustomers");
        setLayout(new BorderLayout(5, 5));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Nom ou téléphone"));
        top.add(m_jSearch);
        top.add(button("Rechercher", this::search));
        // Pressing Enter in the field runs the same search as the button.
        m_jSearch.addActionListener(e -> search());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(button("Choisir", this::choose));
        bottom.add(button("Retour", this::back));
        m_jCustomers.setCellRenderer((list, c, index, selected, focus) -> {
            JLabel label = new JLabel(c.getName() + "   " + (c.getPhone() == null ? "" : c.getPhone()));
            // Only a selected row is opaque, so its selection background shows while other rows
            // stay transparent.
            label.setOpaque(selected);
            label.setBackground(list.getSelectionBackground());
            return label;
        });
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(m_jCustomers), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Wraps a Runnable as a button action, so the method references above need no event argument.
     */
    static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    void search() {
        // The list is cleared first, so blank text or a failed query leaves it empty instead of
        // showing old results.
        m_customers.clear();
        if (!m_jSearch.getText().trim().isEmpty()) {
            try {
                m_customers.addAll(dlCustomers.searchCustomers(m_jSearch.getText().trim()));
            } catch (Exception ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    void choose() {
        CustomerInfoExt customer = m_jCustomers.getSelectedValue();
        // With nothing selected, the button does nothing and the screen stays open.
        if (customer != null) {
            AppLocal.Client_ID = customer.getId();
            back();
        }
    }

    void back() {
        // Returns to whichever view AppLocal.view_back names, leaving Client_ID as it is; Retour
        // therefore returns without choosing a customer.
        m_App.getAppUserView().showView(AppLocal.view_back);
    }

    @Override
    public void activate() {
        m_jSearch.setText("");
        m_customers.clear();
    }
}
