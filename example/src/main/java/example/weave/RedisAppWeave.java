package example.weave;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Tracing;
import valvadex.agent.api.weaving.Weaving;

/** Woven into example.RedisApp: its run method is a service transaction. */
@Weaving(name = "example.RedisApp")
public class RedisAppWeave {
	@Tracing(tx = "service")
	public void run(String uri, boolean cluster) {
		OriginMethod.call();
	}
}
