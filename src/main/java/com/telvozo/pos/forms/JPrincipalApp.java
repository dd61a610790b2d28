/*
 * Panel shown after login: a row of station buttons above a CardLayout that holds one task panel
 * per class name, created the first time it is asked for. showView records the screen change in
 * AppLocal before showTask displays the panel. Borne, Tablette, Cuisine and Déconnexion hand
 * control back to JRootApp, which switches its own cards.
 */
package com.telvozo.pos.forms;

import com.telvozo.pos.util.LogToFile;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 *
 * The view of the logged user: the stations and the task shown
 */
public class JPrincipalApp extends JPanel {

    private final JRootApp m_appview;
    private final AppUser m_appuser;
    /**
     * Cache of created task panels keyed by class name; the same name is the card name in
     * m_layout, so each panel is built once for this user's session.
     */
    private final Map<String, JComponent> m_aCreatedViews = new HashMap<>();
    private final CardLayout m_layout = new CardLayout();
    private final JPanel m_jPanelContainer = new JPanel(m_layout);

    public JPrincipalApp(JRootApp appview, AppUser appuser) {
        m_appview = appview;
        m_appuser = appuser;
        setLayout(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addButton(buttons, "Caisse", () -> showView("com.telvozo.pos.config.JCaissePanel"));
        addButton(buttons, "Plan de table", () -> showView("com.telvozo.pos.sales.JPanelPlanTable"));
        addButton(buttons, "Suivi commandes", () -> showView("com.telvozo.pos.sales.JPanelOrderSuivi"));
        addButton(buttons, "Borne", () -> m_appview.showBorne());
        addButton(buttons, "Tablette", () -> m_appview.showTabletto());
        addButton(buttons, "Cuisine", () -> m_appview.showKitchen());
        addButton(buttons, "Déconnexion", () -> m_appview.closeAppView());
        add(buttons, BorderLayout.NORTH);
        add(m_jPanelContainer, BorderLayout.CENTER);
    }

    private void addButton(JPanel buttons, String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        buttons.add(button);
    }

    public AppUser getUser() {
        return m_appuser;
    }

    /** Shows the task and records the screen change, as the screens do */
    public void showView(String sTaskClass) {
        // The old current view becomes the back view: going from JCaissePanel to JPanelPlanTable
        // leaves view_back = JCaissePanel and view_current = JPanelPlanTable.
        AppLocal.view_back = AppLocal.view_current;
        AppLocal.view_current = sTaskClass;
        showTask(sTaskClass);
    }

    public void showTask(String sTaskClass) {
        JComponent m_jMyView = m_aCreatedViews.get(sTaskClass);
        try {
            if (m_jMyView == null) {
                // The task class needs a public constructor taking an AppView, and it receives the
                // root application. A reflective failure is logged and nothing is cached, so the
                // next call tries again.
                m_jMyView = (JComponent) Class.forName(sTaskClass).getConstructor(AppView.class).newInstance(m_appview);
                m_aCreatedViews.put(sTaskClass, m_jMyView);
                m_jPanelContainer.add(m_jMyView, sTaskClass);
            }
            m_layout.show(m_jPanelContainer, sTaskClass);
            // activate runs on every display, including a cached panel shown again.
            if (m_jMyView instanceof JPanelView) {
                ((JPanelView) m_jMyView).activate();
            }
        } catch (ReflectiveOperationException e) {
            LogToFile.log("sever", "Écran indisponible : " + sTaskClass, e);
        }
    }
}
