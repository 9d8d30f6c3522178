/*
 * Concrete activity that inherits all of BaseMainActivity's behavior without adding or overriding
 * anything.
 */
package com.talriria.guideprothermor;

import com.ellavel.emagazine.BaseMainActivity;

public class MainActivity extends BaseMainActivity {
}
