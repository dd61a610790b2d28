package com.telvozo.pos.forms;

/**
 *
 * What the screens know of the application
 */
public interface AppView {

    public AppConfig getProperties();

    /**
     * Takes a fully qualified class name.
     */
    public Object getBean(String beanfactory);

    public String getInventoryLocation();

    public String getActiveCashIndex();

    public JPrincipalApp getAppUserView();

    /** The configuration of the devices of the machine */
    public AppConfig getDeviceTicket();
}
