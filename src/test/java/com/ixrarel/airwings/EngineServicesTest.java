/*
 * Tests the services AirWingsLib offers the native engine: reading asset files, decoding images
 * into raw pixel bytes, vibrating, and opening web pages. Each test starts the activity, reaches
 * the private engine-facing method by reflection through engine(), and checks the returned value
 * or the shadow of the Android service it used.
 */
package com.ixrarel.airwings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Vibrator;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode lets Robolectric decode real PNG and JPEG data, which the pixel checks
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineServicesTest extends GameTestSupport {
	static final String FONT = "fonts/EraserDust.ttf";

	/** Hands an asset over in 4 KB pieces, as a stream may. */
	@Implements(AssetManager.AssetInputStream.class)
	public static class ShadowAssetInPieces extends ShadowArscAssetInputStream {
		/**
		 * The real stream being shadowed; its own read is reached through the reflector.
		 */
		@RealObject AssetManager.AssetInputStream stream;

		@Implementation
		protected int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		@Implementation
		protected int read(byte[] b, int off, int len) throws IOException {
			return reflector(Piece.class, stream).read(b, off, Math.min(len, 4096));
		}

		@ForType(AssetManager.AssetInputStream.class)
		interface Piece {
			@Direct
			int read(byte[] b, int off, int len) throws IOException;
		}
	}

	@Test
	@Config(shadows = ShadowAssetInPieces.class)
	public void gameAssetsAreReadWithTheirLength() throws Exception {
		start();
		byte[] font = Files.readAllBytes(new File("src/main/assets/" + FONT).toPath());
		assertEquals(font.length, game.AWLib.getFileBufferLength(FONT));
		assertEquals(font.length, game.AWLib.getFileLength(FONT));
		// Only the first font.length bytes are compared, so a buffer with room beyond the file
		// still passes.
		assertArrayEquals(font, Arrays.copyOf(game.AWLib.getFileBuffer(FONT), font.length));
		assertNull(game.AWLib.getFileBuffer("missing.bin"));
		assertEquals(-1, game.AWLib.getFileLength("missing.bin"));
	}

	@Test
	public void imagesAreDecodedAndHandedOverAsRgba() throws Exception {
		start();
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/donebutton.png").toPath());
		Bitmap image = (Bitmap) engine("convertImage", png);
		assertEquals(96, engine("getBitmapWidth", image));
		assertEquals(40, engine("getBitmapHeight", image));
		assertEquals(1, engine("getBitmapFormat", image));
		// Format 1 is expected with four bytes a pixel: 96 pixels × 4 = 384 bytes a row.
		assertEquals(96 * 4, engine("getBitmapStride", image));
		byte[] bits = (byte[]) engine("getBitmapBits", image);
		assertArrayEquals(new byte[] {0x2E, 0x7D, 0x32, (byte) 0xFF}, Arrays.copyOf(bits, 4));

		// JPEG data decodes through the same call.
		Bitmap jpeg = (Bitmap) engine("convertImage", Files.readAllBytes(new File(TERRAIN, "Maze.jpg").toPath()));
		assertEquals(8, engine("getBitmapWidth", jpeg));
	}

	@Test
	public void a565ImageIsPackedTwoBytesAPixel() throws Exception {
		start();
		Bitmap image = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
		image.setPixel(0, 0, Color.WHITE);
		image.setPixel(1, 0, Color.RED);
		// An RGB_565 bitmap reports format 0, and its two pixels fill the first four bytes at two
		// bytes each.
		assertEquals(0, engine("getBitmapFormat", image));
		byte[] bits = (byte[]) engine("getBitmapBits", image);
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xF8, 0}, Arrays.copyOf(bits, 4));
	}

	@Test
	public void thePhoneVibrates() throws Exception {
		start();
		engine("vibratePhone");
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void webPagesOpenInTheBrowserOrAToastSaysThereIsNone() throws Exception {
		start();
		engine("openURL", "https://example.org/airwings");
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.org/airwings", opened.getDataString());
		game.gameSpySignup(null);
		assertEquals("https://www.gamespyid.com", shadowOf(game).getNextStartedActivity().getDataString());

		// With activity checking on, startActivity throws when no activity resolves the intent,
		// and openURL is expected to answer with a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		engine("openURL", "https://example.org/airwings");
		assertEquals("Web browser not found.", ShadowToast.getTextOfLatestToast());
	}
}
