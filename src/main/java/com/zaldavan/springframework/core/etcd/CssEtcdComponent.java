package com.zaldavan.springframework.core.etcd;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.boot.CssEnvInfo;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.utils.CssCommonUtils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.ClientBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component(CssEtcdComponent.NAME)
@ConditionalOnClass(Client.class)
@EnableConfigurationProperties(value = { CssEtcdAllProperties.class })
public class CssEtcdComponent extends AbsCssComponent {
	private static final CssLogger log = CssLogger.getLogger(CssEtcdComponent.class);

	public static final String NAME = "CssEtcdComponent";
	private static final Charset UTF8 = Charset.forName("UTF8");

	// Insertion-ordered, so clients are created and closed in the same order as the configuration
	// entries.
	private Map<String, Client> clients = new LinkedHashMap<>();
	

	@Autowired
	private CssEtcdAllProperties allProperties;

	@Autowired
	@Qualifier("cssEnvInfo")
	private CssEnvInfo envInfo;

	public Client getClient(String name) {
		return clients.get(name);
	}

	@Override
	public void start() throws Exception {
		if (allProperties == null)
			return;
		if (allProperties.getEtcd() == null || allProperties.getEtcd().isEmpty())
			return;

		allProperties.getEtcd().forEach((name, config) -> {
			String[] addressArray = config.getUrl().split(",");
			for (int i = 0; i < addressArray.length; i++) {
				String url = addressArray[i].trim();
				if (!url.startsWith("http"))
					url = "http://" + url;
				addressArray[i] = url;
			}

			ClientBuilder b = null;
			try {
				b = Client.builder().endpoints(toURI(addressArray)).connectTimeout(Duration.ofSeconds(5));
			} catch (URISyntaxException e) {
				throw new CssException("解析etcd地址" + config.getUrl() + "为URI时出错", e);
			}
			// If only one of username or password is set, neither is applied and the client
			// connects without credentials.
			if (!CssCommonUtils.isNullOrTrimEmpty(config.getUsername()) && !CssCommonUtils.isNullOrTrimEmpty(config.getPassword())) {
				b.user(ByteSequence.from(config.getUsername(), UTF8));
				b.password(ByteSequence.from(config.getPassword(), UTF8));
			}

			Client client = b.build();
			try {
				// The read forces a real round trip, so a wrong address or bad credentials fail at
				// startup rather than on first use. The client is closed before rethrowing so a
				// failed entry holds no open connection.
				client.getKVClient().get(ByteSequence.from("empty".getBytes())).get(5, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				client.close();
				throw new CssException("初始化etcd[" + name + "]连接时出错", e);
			}
			clients.put(name, client);
		});
		log.info("Etcd Component Started");
	}

	private URI[] toURI(String[] servers) throws URISyntaxException {
		URI[] uris = new URI[servers.length];
		for (int i = 0; i < servers.length; i++) {
			String server = servers[i];
			URI uri = new URI(server);
			if (uri.getPort() < 0) {
				if (uri.getScheme().equals("http"))
					uri = new URI(server + ":80");
				else
					uri = new URI(server + ":443");
			}

			uris[i] = uri;
		}
		return uris;
	}

	@Override
	public void stop() throws Exception {
		if (clients.isEmpty())
			return;

		clients.forEach((name, client) -> {
			client.close();
		});
		log.info("Etcd Component Stoped");
	}

	@Override
	public String getName() {
		return NAME;
	}
}
