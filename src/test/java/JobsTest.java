import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The tests that run the game. App keeps static state, so the game starts once per JVM, and the
 * start test must see it first: add classes that drive the game here, after StartJob, and give
 * them names that the test runner does not pick up on its own.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ StartJob.class, MenuJobs.class, SavedJobs.class, TutorialJobs.class, DeviceRules.class })
public class JobsTest {
}
