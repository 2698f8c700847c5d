/*
 * Has no constructors of its own, so it always has code 0 and an empty type.
 */
package com.obnonor.mydlinkaccess.open;

public class MyDlinkNotAuthorizedException extends MyDlinkException {

    private static final long serialVersionUID = -7950725312315044820L;
}
