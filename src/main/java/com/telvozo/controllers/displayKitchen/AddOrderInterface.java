package com.telvozo.controllers.displayKitchen;

import com.telvozo.pos.ticket.TicketInfo;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *
 * The kitchen display, as the caisse reaches it through RMI
 */
public interface AddOrderInterface extends Remote {

    /**
     * Every call here may throw RemoteException when the display cannot be reached.
     */
    public void addOrderKitchen(TicketInfo ticket) throws RemoteException;

    public void updateOrderKitchen(TicketInfo ticket) throws RemoteException;

    public void cancelOrderKitchen(TicketInfo ticket) throws RemoteException;
}
