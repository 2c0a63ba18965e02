/*
 * Routes the library's internal completion call to the public done method that subclasses
 * implement.
 */
package com.talrora;

public abstract class GenericCallback extends APISCallback<APISResult> {

    public abstract void done(APISResult result, APISException error);

    @Override
    final void internalDone(APISResult result, APISException error) {
        done(result, error);
    }
}
