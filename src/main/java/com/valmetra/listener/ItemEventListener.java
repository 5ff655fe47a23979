package com.valmetra.listener;

import com.valmetra.model.User;

public interface ItemEventListener {
    void onItemOpen(User item);
    void onItemDelete(User item);
    void onItemShare(User item);
}
