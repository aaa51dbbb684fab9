import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The tests that run the game. App keeps static state, so the game starts once per JVM, and the
 * start test must see it first: add classes that use Game here, after StartJob, and name them so
 * that the test runner does not also run them on their own (not Test*, *Test, *Tests, *TestCase).
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ StartJob.class, MenuJobs.class, SavedJobs.class, TutorialJobs.class, DeviceRules.class, PlayJobs.class,
		LevelJobs.class })
public class JobsTest {
}
