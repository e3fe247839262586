/*
 * Screen contract that is a Subscriber, can be dismissed, and supplies its ViewHolderFactory.
 */
package com.pelrorio.adman.ui;

import com.pelrorio.adman.subscriber.Subscriber;

public interface AdScreen extends Subscriber {
    void dismiss();
    ViewHolderFactory getViewHolderFactory();
}
