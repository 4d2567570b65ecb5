package com.lorrorex.lidar.client;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.client.gui.WelcomeScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.client.event.ScreenEvent;

/**
 * Opens the welcome page over the title screen, at most once per launch, when the welcome screen
 * says it should be shown for the version last recorded in the config.
 */
public final class WelcomeGate {
    private static boolean openedThisLaunch;

    private WelcomeGate() {}

    public static void register() {
        ScreenEvent.Init.Post.BUS.addListener(WelcomeGate::onScreenInit);
    }

    /** Reacts to the title screen being initialised; any other screen is ignored. */
    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (openedThisLaunch) {
            return;
        }
        // The title screen is passed on as the screen the welcome page returns to.
        if (!(event.getScreen() instanceof TitleScreen title)) {
            return;
        }
        if (!WelcomeScreen.shouldShow(Config.welcomeShownVersion)) {
            return;
        }
        // The flag is set before the screen opens. The title screen initialising again later in
        // this launch then does not reopen the page.
        openedThisLaunch = true;
        Minecraft.getInstance().gui.setScreen(new WelcomeScreen(title));
    }
}
