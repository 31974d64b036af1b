/*
 * Holds at most one pending chat question per player, keyed by UUID. ask stores the answer and
 * cancel callbacks with an expiry time. onChat claims the player's next message on the async chat
 * thread, cancels its broadcast and hands it to one of the callbacks on the main thread. onQuit
 * drops whatever prompt is left. A prompt that expires, or whose player leaves, runs neither
 * callback.
 */
package pl.telmelor.listener;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.telmelor.util.Tasks;

/**
 * Lets commands ask a player for a value in the chat.
 *
 * <p>Chat is async, so the chat message is cancelled there and the handling is pushed to the main
 * thread (see {@link Tasks}).
 */
public final class ChatPrompts implements Listener {

    /** How long the player has to type in chat before the prompt falls away (two minutes). */
    private static final long TIMEOUT_MILLIS = 2 * 60_000L;

    /** The words that cancel instead of answering. */
    private static final Set<String> CANCEL_WORDS =
            Set.of("cancel", "anuluj", "abbrechen", "cancelar", "отмена", "annuler", "-");

    /**
     * One waiting question. The timestamp is an absolute expiry (not a scheduler task): an expired
     * prompt is dropped the next time the player chats, without any cleanup loop.
     */
    private record Prompt(Consumer<String> onAnswer, Runnable onCancel, long expiresAt) {}

    /**
     * A concurrent map, because ask runs on the main thread while onChat runs on the async chat
     * thread.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    /**
     * Asks the player a question in the chat. The next message they send before the timeout counts
     * as the answer.
     *
     * @param player the player who answers
     * @param onAnswer receives the trimmed message (runs on the main thread)
     * @param onCancel runs when one of the words in {@link #CANCEL_WORDS} is typed (on the main thread)
     */
    public void ask(Player player, Consumer<String> onAnswer, Runnable onCancel) {
        // A second ask for the same player replaces the first prompt, whose callbacks then never
        // run.
        prompts.put(player.getUniqueId(),
                new Prompt(onAnswer, onCancel, System.currentTimeMillis() + TIMEOUT_MILLIS));
    }

    /**
     * LOWEST priority lets this handler see the message before other listeners, so an answer is
     * cancelled before they act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // remove rather than get claims the prompt atomically, so one message answers it at most
        // once. An expired prompt is also discarded here.
        Prompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null) {
            return;
        }
        if (prompt.expiresAt() < System.currentTimeMillis()) {
            // Waited too long: the message is a message after all, let it be chat.
            return;
        }
        event.setCancelled(true);

        String answer = event.getMessage().trim();
        // The trimmed text is lower-cased with the root locale before matching, so " Cancel "
        // counts as a cancel word.
        boolean cancel = CANCEL_WORDS.contains(answer.toLowerCase(Locale.ROOT));

        // Chat is async; server state may only be touched on the main thread.
        Tasks.sync(() -> {
            if (cancel) {
                prompt.onCancel().run();
            } else {
                prompt.onAnswer().accept(answer);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        prompts.remove(event.getPlayer().getUniqueId());
    }
}
