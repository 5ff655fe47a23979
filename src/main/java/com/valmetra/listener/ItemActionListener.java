package com.valmetra.listener;

import com.valmetra.model.User;

public interface ItemActionListener {
    void onItemSelect(User item);
    void onItemLongPress(User item);
}
