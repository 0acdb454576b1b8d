/*
 * Application subclass for the app; it adds no fields or behavior.
 */
package com.galbevex.gremotepro;

import android.app.Application;

public class GRemotePro extends Application {
}
