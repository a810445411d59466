package app.core;

import nxd.util.DbConnection;
import nxd.jobs.JahaslistUpdater;

import org.slf4j.Logger;

// Database schema upgrades, applied in order from the stored version up to the latest one.
public class SchemaMigrations {

	private static JahaslistUpdater reloader;

	// Puts two-letter second-level domains under com, org, net and co into category 99.
	public static boolean updateJahasCategories(Logger logger){
		// This number must equal the guard used for this step in upgradeToLatest (currentVersion <
		// 4714). If the two drift apart, the step is either repeated on every start or never run.
		final int newVersion = 4714;
		logger.info("DUuDCT, updating to " + newVersion);
		logger.info("DUuDCT, We are updating domain categorization database. This process may take some time depending on system performance.");

		// This step opens its own direct connection to the "jahaslist" database. The
		// try-with-resources block closes it on success, on a false return and on an exception.
		try (DbConnection conn = DbPool.openDirect("jahaslist")) {
			// Returning false inside the try still closes the connection. The version is not
			// written, so the whole step runs again on the next upgrade. Rerunning is harmless
			// because each statement only sets category '99' on rows that match the same pattern.
			if (!conn.executeUpdates(
				"""
				update domain_jahas set category = '99' where domain regexp '^com\\..{2}$';
				update domain_jahas set category = '99' where domain regexp '^org\\..{2}$';
				update domain_jahas set category = '99' where domain regexp '^net\\..{2}$';
				update domain_jahas set category = '99' where domain regexp '^co\\..{2}$';""")) return false;
		} catch (Exception ex ){
			// Only the exception's toString reaches the log, not the stack trace. Returning false
			// makes upgradeToLatest stop before any later step.
			logger.error(ex.toString());
			return false;
		}
		// The version is written only after the updates succeed and the connection has been closed
		// by try-with-resources. If this fails after the updates went through, the next run
		// repeats the same idempotent updates.
		return setVersion(newVersion);
	}

	// Runs every upgrade step that is newer than the stored schema version; stops at the first failure.
	public static boolean upgradeToLatest(Logger logger){
		// The stored version is read once. Every guard below compares against this snapshot, and
		// the value is not re-read after each step. So each step must write its own new version.
		// Otherwise an interrupted run cannot resume from where it stopped.
		int currentVersion = getVersion();
		// There is no upgrade path below 200. System.exit(-1) ends the JVM, so callers never get a
		// return value in this case. On POSIX systems the process exit status is 255. The message
		// goes to standard output, not to the logger.
		if( currentVersion < 200 ){
			System.out.println("Too old version to update!");
			System.exit(-1);
		}

		// Guards must stay in ascending order, and each step must write the version it is guarded
		// by. Gaps are allowed: a stored 205 fails "< 203" and passes "< 210", so it resumes at
		// upgradeTo210. For example, a stored 4709 runs refreshCacheAndVersion, then the 4712,
		// 4713, 4714, 4715 and 4716 steps, in that order.
		if( currentVersion < 201 )
			if( !upgradeTo201(logger) ) return false;
		if( currentVersion < 202 )
			if( !upgradeTo202(logger) ) return false;
		if( currentVersion < 203 )
			if( !upgradeTo203(logger) ) return false;
		if( currentVersion < 210 )
			if( !upgradeTo210(logger) ) return false;
		if( currentVersion < 220 )
			if( !upgradeTo220(logger) ) return false;
		if( currentVersion < 221 )
			if( !upgradeTo221(logger) ) return false;
		if( currentVersion < 222 )
			if( !upgradeTo222(logger) ) return false;
		if( currentVersion < 223 )
			if( !upgradeTo223(logger) ) return false;
		if( currentVersion < 230 )
			if( !upgradeTo230(logger) ) return false;
		if( currentVersion < 240 )
			if( !upgradeTo240(logger) ) return false;
		if( currentVersion < 241 )
			if( !upgradeTo241(logger) ) return false;
		if( currentVersion < 242 )
			if( !upgradeTo242(logger) ) return false;
		if( currentVersion < 243 )
			if( !upgradeTo243(logger) ) return false;
		if( currentVersion < 250 )
			if( !upgradeTo250(logger) ) return false;
		if( currentVersion < 251 )
			if( !upgradeTo251(logger) ) return false;
		if( currentVersion < 252 )
			if( !upgradeTo252(logger) ) return false;
		if( currentVersion < 253 )
			if( !upgradeTo253(logger) ) return false;
		if( currentVersion < 254 )
			if( !upgradeTo254(logger) ) return false;
		if( currentVersion < 260 )
			if( !upgradeTo260(logger) ) return false;
		if( currentVersion < 262 )
			if( !upgradeTo262(logger) ) return false;
		if( currentVersion < 264 )
			if( !upgradeTo264(logger) ) return false;
		if( currentVersion < 266 )
			if( !upgradeTo266(logger) ) return false;
		if( currentVersion < 270 )
			if( !upgradeTo270(logger) ) return false;
		if( currentVersion < 271 )
			if( !upgradeTo271(logger) ) return false;
		if( currentVersion < 272 )
			if( !upgradeTo272(logger) ) return false;
		if( currentVersion < 273 )
			if( !upgradeTo273(logger) ) return false;
		if( currentVersion < 275 )
			if( !upgradeTo275(logger) ) return false;
		if( currentVersion < 276 )
			if( !upgradeTo276(logger) ) return false;
		if( currentVersion < 278 )
			if( !upgradeTo278(logger) ) return false;
		if( currentVersion < 279 )
			if( !upgradeTo279(logger) ) return false;
		if( currentVersion < 280 )
			if( !upgradeTo280(logger) ) return false;
		if( currentVersion < 281 )
			if( !upgradeTo281(logger) ) return false;
		if( currentVersion < 282 )
			if( !upgradeTo282(logger) ) return false;
		if( currentVersion < 283 )
			if( !upgradeTo283(logger) ) return false;
		if( currentVersion < 284 )
			if( !upgradeTo284(logger) ) return false;
		if( currentVersion < 285 )
			if( !upgradeTo285(logger) ) return false;
		if( currentVersion < 286 )
			if( !upgradeTo286(logger) ) return false;
		if( currentVersion < 287 )
			if( !upgradeTo287(logger) ) return false;
		if( currentVersion < 302 )
			if( !upgradeTo302(logger) ) return false;
		if( currentVersion < 304 )
			if( !createNetsweeperTable(logger) ) return false;
		if( currentVersion < 305 )
			if( !addOperatorAlertCategory(logger) ) return false;
		if( currentVersion < 306 )
			if( !addPolicyBlockTimeColumns(logger) ) return false;
		if( currentVersion < 307 )
			if( !addClassifierUpdateColumns(logger) ) return false;
		if( currentVersion < 309 )
			if( !bumpVersion309(logger) ) return false;
		if( currentVersion < 310 )
			if( !createZoneAndDnsSchema(logger) ) return false;
		if( currentVersion < 311 )
			if( !addDynamicDnsSchema(logger) ) return false;
		if( currentVersion < 314 )
			if( !addDdnsCountColumn(logger) ) return false;
		if( currentVersion < 317 )
			if( !updateClassifierRepositoryColumns(logger) ) return false;
		if( currentVersion < 318 )
			if( !bumpVersion318(logger) ) return false;
		if( currentVersion < 319 )
			if( !bumpVersion319(logger) ) return false;
		if( currentVersion < 320 )
			if( !addHtmlTextColumns(logger) ) return false;
		if( currentVersion < 330 )
			if( !bumpVersion330(logger) ) return false;
		if( currentVersion < 331 )
			if( !bumpVersion331(logger) ) return false;
		if( currentVersion < 334 )
			if( !bumpVersion334(logger) ) return false;
		if( currentVersion < 340 )
			if( !bumpVersion340(logger) ) return false;
		if( currentVersion < 341 )
			if( !bumpVersion341(logger) ) return false;
		if( currentVersion < 342 )
			if( !createAdminAccount(logger) ) return false;
		if( currentVersion < 343 )
			if( !addProxyBypassColumn(logger) ) return false;
		if( currentVersion < 344 )
			if( !addProxyCacheTtlColumn(logger) ) return false;
		if( currentVersion < 345 )
			if( !addDisableDefaultRepositoryColumn(logger) ) return false;
		if( currentVersion < 346 )
			if( !migrateConfigColumns(logger) ) return false;
		if( currentVersion < 347 )
			if( !bumpVersion347(logger) ) return false;
		if( currentVersion < 348 )
			if( !addSafeModeColumn(logger) ) return false;
		if( currentVersion < 349 )
			if( !remapCategoryIds(logger) ) return false;
		if( currentVersion < 401 )
			if( !upgradeTo401(logger) ) return false;
		if( currentVersion < 402 )
			if( !migrateBlockPageLoginActionFlag(logger) ) return false;
		if( currentVersion < 403 )
			if( !addRecatScoreColumn(logger) ) return false;
		if( currentVersion < 404 )
			if( !upgradeTo404(logger) ) return false;
		if( currentVersion < 405 )
			if( !upgradeTo405(logger) ) return false;
		if( currentVersion < 406 )
			if( !addDropPacketColumns(logger) ) return false;
		if( currentVersion < 407 )
			if( !upgradeTo407(logger) ) return false;
		if( currentVersion < 408 )
			if( !addDnsSetupAndBodyTextColumns(logger) ) return false;
		if( currentVersion < 409 )
			if( !widenBlockPageColumns(logger) ) return false;
		if( currentVersion < 410 )
			if( !addPersistentCacheColumns(logger) ) return false;
		if( currentVersion < 411 )
			if( !truncatePstCache(logger) ) return false;
		if( currentVersion < 412 )
			if( !enableKeepHtmlText(logger) ) return false;
		if( currentVersion < 413 )
			if( !addNegativeCacheColumn(logger) ) return false;
		if( currentVersion < 414 )
			if( !upgradeTo414(logger) ) return false;
		if( currentVersion < 415 )
			if( !importHostingList(logger) ) return false;
		if( currentVersion < 416 )
			if( !upgradeTo416(logger) ) return false;
		if( currentVersion < 417 )
			if( !upgradeTo417(logger) ) return false;
		// Entries that call logAndSetVersion are passed the target number directly. The argument
		// must equal the guard above it, or the stored version and the guard disagree.
		if( currentVersion < 418 )
			if( !logAndSetVersion(logger, 418) ) return false;
		if( currentVersion < 419 )
			if( !renameAllowedIpColumns(logger) ) return false;
		if( currentVersion < 420 )
			if( !logAndSetVersion(logger, 420) ) return false;
		if( currentVersion < 421 )
			if( !logAndSetVersion(logger, 421) ) return false;
		if( currentVersion < 422 )
			if( !addWhitelistDescriptionColumns(logger) ) return false;
		if( currentVersion < 423 )
			if( !truncatePstCacheTable(logger) ) return false;
		if( currentVersion < 424 )
			if( !recreateUserNameIndex(logger) ) return false;
		if( currentVersion < 425 )
			if( !addLocalIpColumns(logger) ) return false;
		if( currentVersion < 426 )
			if( !addClassifierModColumn(logger) ) return false;
		// The numbering moves from 426 to 4270 here. This is a plain int comparison, so 4270 > 426
		// and the order still holds. Any new step must use a number above the last guard, which is
		// currently 4716.
		if ( currentVersion < 4270 )
			if( !bumpVersion4270(logger) ) return false;
		if ( currentVersion < 4271 )
			if( !renameAllowedIpGui(logger) ) return false;
		if ( currentVersion < 4280 )
			if ( !createPersistentCacheTable(logger) ) return false;
		if ( currentVersion < 4300 )
			if ( !logAndSetVersion(logger, 4300) ) return false;
		if ( currentVersion < 4312 )
			if ( !updateDnsCacheTtlColumns(logger) ) return false;
		if ( currentVersion < 4313 )
			if ( !logAndSetVersion(logger, 4313) ) return false;
		if ( currentVersion < 4320 )
			if ( !logAndSetVersion(logger, 4320) ) return false;
		if ( currentVersion < 4321 )
			if ( !logAndSetVersion(logger, 4321) ) return false;
		if ( currentVersion < 4322 )
			if ( !logAndSetVersion(logger, 4322) ) return false;
		if ( currentVersion < 4323 )
			if ( !alterAuthorityArrNullable(logger) ) return false;
		if ( currentVersion < 4324 )
			if ( !logAndSetVersion(logger, 4324) ) return false;
		if ( currentVersion < 4325 )
			if ( !logAndSetVersion(logger, 4325) ) return false;
		if ( currentVersion < 4326 )
			if ( !createPolicyCxblockTable(logger) ) return false;
		if ( currentVersion < 4327 )
			if ( !reloadConfig4327(logger) ) return false;
		if ( currentVersion < 4328 )
			if ( !addDisableCloudClassifierColumn(logger) ) return false;
		if ( currentVersion < 4331 )
			if ( !logAndSetVersion(logger, 4331) ) return false;
		if ( currentVersion < 4332 )
			if ( !logAndSetVersion(logger, 4332) ) return false;
		if ( currentVersion < 4333 )
			if ( !logAndSetVersion(logger, 4333) ) return false;
		if ( currentVersion < 4334 )
			if ( !bumpVersion4334(logger) ) return false;
		if ( currentVersion < 4335 )
			if ( !logAndSetVersion(logger, 4335) ) return false;
		if ( currentVersion < 4336 )
			if ( !createBlocklistTables(logger) ) return false;
		if ( currentVersion < 4337 )
			if ( !addDropLocalDomainColumn(logger) ) return false;
		if ( currentVersion < 4338 )
			if ( !logAndSetVersion(logger, 4338) ) return false;
		if ( currentVersion < 4339 )
			if( !addLoginRedirectionColumn(logger) ) return false;
		if ( currentVersion < 4341 )
			if ( !createOpDnsTable(logger) ) return false;
		if ( currentVersion < 4342 )
			if ( !reloadConfig4342(logger) ) return false;
		if ( currentVersion < 4344 )
			if ( !createIpSessionTable(logger) ) return false;
		if ( currentVersion < 4345 )
			if ( !createClusterSyncTable(logger) ) return false;
		if ( currentVersion < 4346 )
			if ( !logAndSetVersion(logger, 4346) ) return false;
		if ( currentVersion < 4347 )
			if ( !logAndSetVersion(logger, 4347) ) return false;
		if ( currentVersion < 4348 )
			if ( !logAndSetVersion(logger, 4348) ) return false;
		if ( currentVersion < 4349 )
			if ( !addOperatorExpDateColumn(logger) ) return false;
		if ( currentVersion < 4351 )
			if ( !logAndSetVersion(logger, 4351) ) return false;
		if ( currentVersion < 4352 )
			if ( !addDropAttackRequestColumns(logger) ) return false;
		if ( currentVersion < 4354 )
			if ( !addPolicyAndSignupTables(logger) ) return false;
		if ( currentVersion < 4355 )
			if ( !addConfigStartTimeColumn(logger) ) return false;
		if ( currentVersion < 4356 )
			if ( !reloadConfig4356(logger) ) return false;
		if ( currentVersion < 4357 )
			if ( !logAndSetVersion(logger, 4357) ) return false;
		if ( currentVersion < 4361 )
			if ( !addSilentBlockColumn(logger) ) return false;
		if ( currentVersion < 4362 )
			if ( !logAndSetVersion(logger, 4362) ) return false;
		if ( currentVersion < 4363 )
			if ( !addSmtpEncType(logger) ) return false;
		if ( currentVersion < 4364 )
			if ( !logAndSetVersion(logger, 4364) ) return false;
		if ( currentVersion < 4365 )
			if ( !logAndSetVersion(logger, 4365) ) return false;
		if ( currentVersion < 4372 )
			if ( !createAccessControlTable(logger) ) return false;
		if ( currentVersion < 4373 )
			if ( !reloadAfterAccessControl(logger) ) return false;
		if ( currentVersion < 4374 )
			if ( !logAndSetVersion(logger, 4374) ) return false;
		if ( currentVersion < 4376 )
			if ( !addDnsSetupRequestTypes(logger) ) return false;
		if ( currentVersion < 4381 )
			if ( !logAndSetVersion(logger, 4381) ) return false;
		if ( currentVersion < 4382 )
			if ( !logAndSetVersion(logger, 4382) ) return false;
		if ( currentVersion < 4384 )
			if ( !addAutoSwitchDomain(logger) ) return false;
		if ( currentVersion < 4385 )
			if ( !logAndSetVersion(logger, 4385) ) return false;
		if ( currentVersion < 4386 )
			if ( !logAndSetVersion(logger, 4386) ) return false;
		if ( currentVersion < 4387 )
			if ( !logAndSetVersion(logger, 4387) ) return false;
		if ( currentVersion < 4388 )
			if ( !logAndSetVersion(logger, 4388) ) return false;
		if ( currentVersion < 4389 )
			if ( !logAndSetVersion(logger, 4389) ) return false;
		if ( currentVersion < 4391 )
			if ( !logAndSetVersion(logger, 4391) ) return false;
		if ( currentVersion < 4392 )
			if ( !alterDnsSetupUpstreamDns(logger) ) return false;
		if ( currentVersion < 4393 )
			if ( !logAndSetVersion(logger, 4393) ) return false;
		if ( currentVersion < 4394 )
			if ( !reloadAfterUpstreamDns(logger) ) return false;
		if ( currentVersion < 4511 )
			if ( !addDomainKeywords(logger) ) return false;
		if ( currentVersion < 4514 )
			if ( !logAndSetVersion(logger, 4514) ) return false;
		if ( currentVersion < 4515 )
			if ( !logAndSetVersion(logger, 4515) ) return false;
		if ( currentVersion < 4516 )
			if ( !logAndSetVersion(logger, 4516) ) return false;
		if ( currentVersion < 4517 )
			if ( !logAndSetVersion(logger, 4517) ) return false;
		if ( currentVersion < 4521 )
			if ( !logAndSetVersion(logger, 4521) ) return false;
		if ( currentVersion < 4524 )
			if ( !logAndSetVersion(logger, 4524) ) return false;
		if ( currentVersion < 4527 )
			if ( !logAndSetVersion(logger, 4527) ) return false;
		if ( currentVersion < 4528 )
			if ( !logAndSetVersion(logger, 4528) ) return false;
		if ( currentVersion < 4529 )
			if ( !logAndSetVersion(logger, 4529) ) return false;
		if ( currentVersion < 4531 )
			if ( !logAndSetVersion(logger, 4531) ) return false;
		if ( currentVersion < 4532 )
			if ( !addConfigQueryOnly(logger) ) return false;
		if ( currentVersion < 4541 )
			if ( !logAndSetVersion(logger, 4541) ) return false;
		if ( currentVersion < 4542 )
			if ( !logAndSetVersion(logger, 4542) ) return false;
		if ( currentVersion < 4543 )
			if ( !logAndSetVersion(logger, 4543) ) return false;
		if ( currentVersion < 4544 )
			if ( !reloadAfterConfigQueryOnly(logger) ) return false;
		if ( currentVersion < 4545 )
			if ( !logAndSetVersion(logger, 4545) ) return false;
		if ( currentVersion < 4546 )
			if ( !logAndSetVersion(logger, 4546) ) return false;
		if ( currentVersion < 4603 )
			if ( !addDropLocalDomain(logger) ) return false;
		if ( currentVersion < 4604 )
			if ( !reloadAfterDropLocalDomain(logger) ) return false;
		if ( currentVersion < 4605 )
			if ( !reloadBeforeAdminTables(logger) ) return false;
		if ( currentVersion < 4606 )
			if ( !createAdminTables(logger) ) return false;
		if ( currentVersion < 4607 )
			if ( !logAndSetVersion(logger, 4607) ) return false;
		if ( currentVersion < 4608 )
			if ( !logAndSetVersion(logger, 4608) ) return false;
		if ( currentVersion < 4609 )
			if ( !logAndSetVersion(logger, 4609) ) return false;
		if ( currentVersion < 4612 )
			if ( !logAndSetVersion(logger, 4612) ) return false;
		if ( currentVersion < 4613 )
			if ( !widenPolicyCxblockKeyword(logger) ) return false;
		if ( currentVersion < 4614 )
			if ( !addConfigSystemId(logger) ) return false;
		if ( currentVersion < 4615 )
			if ( !logAndSetVersion(logger, 4615) ) return false;
		if ( currentVersion < 4616 )
			if ( !addCnameCloakingPolicy(logger) ) return false;
		if ( currentVersion < 4622 )
			if ( !createMobileConfigTable(logger) ) return false;
		if ( currentVersion < 4623 )
			if ( !addAlertAdminCcColumn(logger) ) return false;
		if ( currentVersion < 4624 )
			if ( !logAndSetVersion(logger, 4624) ) return false;
		if ( currentVersion < 4632 )
			if ( !logAndSetVersion(logger, 4632) ) return false;
		if ( currentVersion < 4635 )
			if ( !logAndSetVersion(logger, 4635) ) return false;
		if ( currentVersion < 4636 )
			if ( !logAndSetVersion(logger, 4636) ) return false;
		if ( currentVersion < 4637 )
			if ( !logAndSetVersion(logger, 4637) ) return false;
		if ( currentVersion < 4638 )
			if ( !logAndSetVersion(logger, 4638) ) return false;
		if ( currentVersion < 4641 )
			if ( !migrateDnsAndSessionColumns(logger) ) return false;
		if ( currentVersion < 4642 )
			if ( !logAndSetVersion(logger, 4642) ) return false;
		if ( currentVersion < 4643 )
			if ( !generateUserTokens(logger) ) return false;
		if ( currentVersion < 4645 )
			if ( !addOperatorAlertColumns(logger) ) return false;
		if ( currentVersion < 4651 )
			if ( !logAndSetVersion(logger, 4651) ) return false;
		if ( currentVersion < 4653 )
			if ( !logAndSetVersion(logger, 4653) ) return false;
		if ( currentVersion < 4654 )
			if ( !createConditionalForwarderTable(logger) ) return false;
		if ( currentVersion < 4661 )
			if ( !addDisableVersionCheckColumn(logger) ) return false;
		if ( currentVersion < 4662 )
			if ( !logAndSetVersion(logger, 4662) ) return false;
		if ( currentVersion < 4663 )
			if( !addSubAdminSystemPermColumn(logger) ) return false;
		if ( currentVersion < 4664 )
			if( !logAndSetVersion(logger, 4664) ) return false;
		if ( currentVersion < 4671 )
			if ( !addPolicyNxproxyColumns(logger) ) return false;
		if ( currentVersion < 4672 )
			if ( !addFileExportColumn(logger) ) return false;
		if ( currentVersion < 4673 )
			if ( !logAndSetVersion(logger, 4673) ) return false;
		if ( currentVersion < 4674 )
			if ( !logAndSetVersion(logger, 4674) ) return false;
		if ( currentVersion < 4676 )
			if ( !logAndSetVersion(logger, 4676) ) return false;
		if ( currentVersion < 4677 )
			if ( !logAndSetVersion(logger, 4677) ) return false;
		if ( currentVersion < 4678 )
			if ( !addKillFlagColumn(logger) ) return false;
		if ( currentVersion < 4679 )
			if ( !logAndSetVersion(logger, 4679) ) return false;
		if ( currentVersion < 4681 )
			if ( !logAndSetVersion(logger, 4681) ) return false;
		if ( currentVersion < 4682 )
			if ( !logAndSetVersion(logger, 4682) ) return false;
		if ( currentVersion < 4683 )
			if ( !logAndSetVersion(logger, 4683) ) return false;
		if ( currentVersion < 4684 )
			if ( !logAndSetVersion(logger, 4684) ) return false;
		if ( currentVersion < 4685 )
			if ( !logAndSetVersion(logger, 4685) ) return false;
		if ( currentVersion < 4686 )
			if ( !logAndSetVersion(logger, 4686) ) return false;
		if ( currentVersion < 4687 )
			if ( !logAndSetVersion(logger, 4687) ) return false;
		if ( currentVersion < 4688 )
			if ( !logAndSetVersion(logger, 4688) ) return false;
		if ( currentVersion < 4689 )
			if ( !logAndSetVersion(logger, 4689) ) return false;
		if ( currentVersion < 4692 )
			if ( !logAndSetVersion(logger, 4692) ) return false;
		if ( currentVersion < 4693 )
			if ( !logAndSetVersion(logger, 4693) ) return false;
		if ( currentVersion < 4695 )
			if ( !logAndSetVersion(logger, 4695) ) return false;
		if ( currentVersion < 4697 )
			if ( !logAndSetVersion(logger, 4697) ) return false;
		if ( currentVersion < 4698 )
			if ( !alterPersistentCacheAnswerArr(logger) ) return false;
		if ( currentVersion < 4699 )
			if ( !logAndSetVersion(logger, 4699) ) return false;
		if ( currentVersion < 4701 )
			if ( !logAndSetVersion(logger, 4701) ) return false;
		if ( currentVersion < 4702 )
			if ( !logAndSetVersion(logger, 4702) ) return false;
		if ( currentVersion < 4703 )
			if ( !addRandomDomainAttackDetectColumn(logger) ) return false;
		if ( currentVersion < 4705 )
			if ( !logAndSetVersion(logger, 4705) ) return false;
		if ( currentVersion < 4706 )
			if ( !logAndSetVersion(logger, 4706) ) return false;
		if ( currentVersion < 4707 )
			if ( !logAndSetVersion(logger, 4707) ) return false;
		if ( currentVersion < 4708 )
			if ( !logAndSetVersion(logger, 4708) ) return false;
		if ( currentVersion < 4709 )
			if ( !logAndSetVersion(logger, 4709) ) return false;
		if ( currentVersion < 4711 )
			if ( !refreshCacheAndVersion(logger) ) return false;
		if ( currentVersion < 4712 )
			if ( !logAndSetVersion(logger, 4712) ) return false;
		if ( currentVersion < 4713 )
			if ( !createRealUnameAndPolicyUserTables(logger) ) return false;
		// This guard pairs with newVersion in updateJahasCategories. Both must change together.
		if ( currentVersion < 4714 )
			if ( !updateJahasCategories(logger) ) return false;
		if ( currentVersion < 4715 )
			if ( !logAndSetVersion(logger, 4715) ) return false;
		if ( currentVersion < 4716 )
			if ( !logAndSetVersion(logger, 4716) ) return false;

		// Also reached when no step ran. This happens when the stored version is already 4716 or
		// higher, since every guard is then false.
		return true;
	}
}
