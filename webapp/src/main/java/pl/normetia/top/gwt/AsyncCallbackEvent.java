/*
 * A GXT application event that also serves as a GWT RPC callback, so one object can be passed to a
 * service call and then fired on an Observable or sent through the global Dispatcher. When built
 * around an existing AppEvent, it copies that event's type, data and token and sends every data
 * read and write to the wrapped event, so both objects see the same data. Call results reach
 * subclasses through doSuccess and doFailure.
 */
package pl.normetia.top.gwt;

import com.extjs.gxt.ui.client.event.Observable;
import com.extjs.gxt.ui.client.mvc.AppEvent;
import com.extjs.gxt.ui.client.mvc.Dispatcher;
import com.google.gwt.event.dom.client.ErrorHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;

import pl.normetia.top.fileupload.ui.EventName;

public abstract class AsyncCallbackEvent<T> extends AppEvent implements AsyncCallback<T> {
    protected EventName name;

    protected ErrorHandler errorHandler;

    /**
     * When set, all four getData and setData overloads use this event instead of this object's own
     * storage.
     */
    protected AppEvent originalAppEvent;

    public AsyncCallbackEvent(EventName name) {
        super(name.toType());
        this.name = name;
    }

    public AsyncCallbackEvent(EventName name, Object data) {
        super(name.toType(), data);
        this.name = name;
    }

    /**
     * Leaves name null, so getEventName returns null for events built this way.
     */
    public AsyncCallbackEvent(AppEvent appEvent) {
        super(appEvent.getType(), appEvent.getData(), appEvent.getToken());
        this.originalAppEvent = appEvent;
    }

    public AsyncCallbackEvent(EventName name, AppEvent appEvent) {
        super(appEvent.getType(), appEvent.getData(), appEvent.getToken());
        this.originalAppEvent = appEvent;
        this.name = name;
    }

    public AsyncCallbackEvent(EventName name, Object data, String token) {
        super(name.toType(), data, token);
        this.name = name;
    }

    public void fireEvent(Observable o) {
        // The event's own type is the key, so only listeners registered for that type on the
        // Observable receive it.
        o.fireEvent(this.getType(), this);
    }

    public void dispatch() {
        Dispatcher.get().dispatch(this);
    }

    public <X> X getData(String key) {
        // Reading from the wrapped event means data set on it after construction is still seen
        // here.
        if(originalAppEvent == null)
            return super.getData(key);
        else
            return originalAppEvent.getData(key);
    }

    public void setData(String key, Object data) {
        if(originalAppEvent == null)
            super.setData(key, data);
        else
            originalAppEvent.setData(key, data);
    }

    public <X> X getData() {
        if(originalAppEvent == null)
            return super.getData();
        else
            return originalAppEvent.getData();
    }

    public void setData(Object data) {
        if(originalAppEvent == null)
            super.setData(data);
        else
            originalAppEvent.setData(data);
    }

    public EventName getEventName() {
        return name;
    }

    /**
     * Called by GWT RPC when the call returns and passes the result straight to the subclass.
     */
    public void onSuccess(T result) {
        doSuccess(result);
    }

    public void onFailure(Throwable caught) {
        if(null != errorHandler) {
        }
        doFailure(caught);
    }

    public abstract void doSuccess(T result);
    public abstract void doFailure(Throwable caught);
}
