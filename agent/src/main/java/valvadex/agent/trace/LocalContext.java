package valvadex.agent.trace;

/** Held by woven connections as a field type only. */
public class LocalContext {
}
