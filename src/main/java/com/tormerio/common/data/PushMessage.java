package com.tormerio.common.data;

import android.os.Bundle;

import com.tormerio.commons.utils.DataBundle;

/**
 * One push message: the extras the messaging service put together (data payload, "Title",
 * "Body", "from" ...). Empty for a device token notification.
 */
public class PushMessage extends DataBundle {

    public PushMessage(Bundle extras) {
        super(extras);
    }
}
