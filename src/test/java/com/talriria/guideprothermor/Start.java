package com.talriria.guideprothermor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;


import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The start example: runs MainActivity as the app joins it, with Host doing the device's part,
 * and prints what the screen shows. Options (system properties, set by ./start):
 * start.storage, the external storage folder, kept between runs; start.answers, the dialog
 * answers in turn (yes/no, default yes).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Path storage = Files.createDirectories(Paths.get(System.getProperty("start.storage", "target/storage")).toAbsolutePath());
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(System.getProperty("start.answers", "yes").split(",")));

        Host host = new Host(System.out);
        while (host.performDownloads() || (host.dialog() != null && !answers.isEmpty())) {
            if (host.dialog() != null && !answers.isEmpty()) {
                host.answer(answers.poll().trim().equalsIgnoreCase("yes"));
            }
        }
        host.controller.pause().stop().destroy();
        System.out.println("stopped");
    }
}
