package com.belrirex.sponge.alerts;

import com.belrirex.sponge.config.ConfigManager;
import org.apache.logging.log4j.Logger;

// PLACEHOLDER: signatures only, to be replaced by the real sender.
public class AlertWebhookSender {
    public AlertWebhookSender(ConfigManager config, Logger logger) { }
    public void sendAlert(AlertType type, String playerName, String executor, String details) { }
}
