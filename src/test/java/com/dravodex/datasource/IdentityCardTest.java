/*
 * Tests IdentityCard id generation on file-store tables, set up through a properties file named by
 * the APP_IDENTITY_CARD system property. Methods run in name order because the last one rewrites
 * that shared file without StepValue. The setup lowers AUTO_LOAD_TIMER so the rewrite is noticed
 * during the test.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;
import com.dravodex.tool.ConfigProperties;

@TestMethodOrder(MethodOrderer.MethodName.class)
class IdentityCardTest {

	@TempDir
	static Path config;

	@BeforeAll
	static void card() throws Exception {
		ConfigProperties.AUTO_LOAD_TIMER = 100L;
		TestSupport.createFileStoreTables("cards");
		Path file = config.resolve("IdentityCard.properties");
		// StepValue=5 is set, yet ids from separate cards must still never collide.
		Files.writeString(file, String.join("\n", "Enable=true", "StepValue=5",
				"DataSource=" + TestSupport.dataSourceFile(config, "cards"), ""));
		System.setProperty("APP_IDENTITY_CARD", file.toString());
	}

	@Test
	void cardsHandOutIncreasingIdsAndNeverTheSameOne() throws Exception {
		IdentityCard card = new IdentityCard("Order");
		assertEquals(1L, card.generateId());
		assertEquals(2L, card.generateId());
		// The next number, 3, is padded so prefix and digits fill a width of 6: OR + 0003.
		assertEquals("OR0003", card.generateId(6, "OR"));

		List<Long> ids = Collections.synchronizedList(new ArrayList<>());
		CompletableFuture<?>[] workers = new CompletableFuture<?>[2];
		for (int w = 0; w < workers.length; w++) {
			// Each worker has its own card for the same name, so uniqueness must hold across
			// instances, not just within one.
			IdentityCard own = new IdentityCard("Order");
			workers[w] = CompletableFuture.runAsync(() -> {
				for (int i = 0; i < 50; i++) {
					try {
						ids.add(own.generateId());
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}
		CompletableFuture.allOf(workers).get();
		// 100 distinct values from 2 × 50 calls, all above 3, show that no id was handed out
		// twice, including the three taken earlier.
		assertEquals(100, new HashSet<>(ids).size());
		assertTrue(ids.stream().allMatch(id -> id > 3));
	}

	@Test
	void anIdThatOutgrowsItsWidthStartsAgainAtTheMinimum() throws Exception {
		IdentityCard card = new IdentityCard("Narrow");
		// Width 2 with prefix N leaves one digit, so 1 to 9 fit; the tenth id would need two
		// digits and starts again at N1.
		for (int i = 1; i <= 9; i++) {
			assertEquals("N" + i, card.generateId(2, "N"));
		}
		assertEquals("N1", card.generateId(2, "N"));
		assertEquals("N2", card.generateId(2, "N"));
	}

	@Test
	void withoutStepValueEachCallTakesTheNextId() throws Exception {
		Files.writeString(config.resolve("IdentityCard.properties"), String.join("\n", "Enable=true",
				"DataSource=" + config.resolve("cards.properties"), ""));
		// Waits until the reloaded config has lost StepValue before making a new card.
		TestSupport.waitFor(() -> !IdentityCard.getConfigProperties().containsKey("StepValue"));
		Thread.sleep(200);
		IdentityCard card = new IdentityCard("Single");
		assertEquals(1L, card.generateId());
		assertEquals(2L, card.generateId());
	}
}
