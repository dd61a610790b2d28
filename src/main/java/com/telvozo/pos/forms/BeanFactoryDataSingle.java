package com.telvozo.pos.forms;

import com.telvozo.data.loader.Session;

/**
 *
 * A bean created once by the application and given its session
 */
public abstract class BeanFactoryDataSingle {

    /**
     * Called once, right after construction and before the bean is cached, with the application's
     * session.
     */
    public abstract void init(Session s);
}
