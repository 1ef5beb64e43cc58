package com.lorlelio.vcom.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric: not part of the test run. The README gives the command:
 *   mvn test -Dtest=StartApp -Dvcom.server=127.0.0.1:10000 -Dvcom.user=alice -Dvcom.password=alice
 * It starts CustomApplication and LorlelioLogin, types the server and the user into the login screen,
 * presses Login, follows the screen that opens, and writes a picture of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String[] server = System.getProperty("vcom.server", "127.0.0.1:10000").split(":");
		Activity login = AppTestSupport.startLogin().get();
		show(login, "1-login");
		AppTestSupport.typeAndLogin(login, server[0], Integer.parseInt(server[1]),
				System.getProperty("vcom.user", "alice"), System.getProperty("vcom.password", "alice"));
		Activity panel = AppTestSupport.followStartedActivity(login, ControlPanelActivity.class).get();
		AppTestSupport.idleFor(2000);
		show(panel, "2-control-panel");
	}

	private static void show(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getTitle() + " (" + file + ")");
	}
}
