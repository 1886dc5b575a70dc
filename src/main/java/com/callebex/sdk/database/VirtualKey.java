package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.callebex.sdk.api.model.ApiVirtualKey;

import lombok.Getter;

/**
 * One virtual key (offline token) of a key, as the backend gave it, hexadecimal: T1 is its
 * random, T2 what the vehicle answers to it, SK1 and SK2 its two token parts. It is used up once
 * read for an action.
 */
@Getter
@Table(name = "VirtualKeys")
public class VirtualKey extends Model {

    @Column(name = "Key")
    private Key key;

    @Column(name = "T1")
    private String t1;

    @Column(name = "T2")
    private String t2;

    @Column(name = "Sk1")
    private String sk1;

    @Column(name = "Sk2")
    private String sk2;

    @Column(name = "BluetoothName")
    private String bluetoothName;

    @Column(name = "BluetoothMacAddress")
    private String bluetoothMacAddress;

    @Column(name = "TokenIndex")
    private Integer index;

    private VirtualKey() {
    }

    VirtualKey(Key key, ApiVirtualKey token) {
        this.key = key;
        t1 = token.getRandom();
        t2 = token.getT2();
        sk1 = token.getTokenPart1();
        sk2 = token.getTokenPart2();
        bluetoothName = token.getBluetoothName();
        bluetoothMacAddress = token.getBluetoothMacAddress();
        index = token.getIndex();
    }
}
