/*
 * Meets the status-screen model entirely by inheritance: GetPassengerModel's getPassengerInfo
 * already has the signature the contract declares.
 */
package com.evterel.personal.model;

import android.content.Context;

import com.evterel.personal.contract.IdentityConfirmYesOrNotContract;

/**
 * The passenger profile, as {@link GetPassengerModel} loads it.
 */
public class IdentityConfirmYesOrNotModelImpl extends GetPassengerModel
        implements IdentityConfirmYesOrNotContract.IdentityConfirmModel {

    public IdentityConfirmYesOrNotModelImpl(Context context) {
        super(context);
    }
}
