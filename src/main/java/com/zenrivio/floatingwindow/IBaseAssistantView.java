package com.zenrivio.floatingwindow;

/**
 * This is the contract between a floating assistant view and its host. The host calls showView()
 * and hideView(), and the view reports changes through ViewCallback.
 */
public interface IBaseAssistantView {

    /**
     * This callback is intended to receive events about state related to 
     * specific view.
     */
    interface ViewCallback {
        void onViewShown();
        void onViewHidden();
        void onRelayoutRequested();
        void switchView();
        void switchView(String target);
        void setActionState(ActionState action);
    }
    
    void showView();
    void hideView();
    
    /**
     * Set callback for receiving state changes of the view.
     * 
     * @param callback Callback to be set.
     */
    void setUpdateViewRelayoutCallback(ViewCallback callback);

    /**
     * Explicitly asks from the view to assume specific layout direction.
     *
     * @param direction The layout direction.
     */
    void setViewDirection(int direction);
    
    /**
     * Action taken by the user on the view.
     */
    enum ActionState {
        ACTION_NONE,
        ACTION_IGNORED,
        ACTION_DONE
    }
}
