/*
 * Subclasses com.google.firebase.iid.p, and construction passes w0.n0() to n1.i.
 */
package com.localytics.androidx;

public class FirebaseTokenService extends com.google.firebase.iid.p
{
    public FirebaseTokenService()
    {
        n1.i(w0.n0());
    }
}
