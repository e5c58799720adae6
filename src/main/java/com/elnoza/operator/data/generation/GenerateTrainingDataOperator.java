/*
 * Builds two synthetic example sets: one row per generated user and one row per simulated game
 * event. doWork loads four reference example sets from repository locations, draws one price per
 * item, and turns each game row into a Game with a back-dated publication date, a level count and
 * a difficulty. It then creates users through generateUser and, for each user, plays a random
 * subset of games on a virtual clock, appending gaming, offer, transaction and deinstallation
 * events to that user's list. Only after every user is simulated are the lists flattened into the
 * two creators' rows and delivered, after the pass-through ports are served.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.RandomGenerator;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.WeibullDistribution;

/**
 * 
 * Generates synthetic users and their game event sequences (gaming, offers, transactions and
 * deinstallations).
 * 
 * Generated are two data sets: one containing the master data of all users, and another
 * containing all the user interactions with the games.
 *
 */
public class GenerateTrainingDataOperator extends LicensedOperator {

    /**
     * Mutable holder for one generated person; generateUser fills every field except id and
     * events, and doWork sets id and appends events.
     */
    private static class User {

        int id;

        String firstName;

        boolean isMale;

        int postalcode;

        Instant birthday;

        double professionalism;

        String deviceID;

        /**
         * Filled in time order for each game in turn, so events of different games are not
         * interleaved by timestamp.
         */
        List<Event> events = new LinkedList<>();
    }

    private static class Game {

        String gameID;

        String gameTitle;

        String category;

        int numberOfLevels;

        double difficulty;

        Instant publicationDate;
    }

    /**
     * One row of the event output; its type is derived from the field combination when written:
     * isDeinstallation, else no transaction with itemID -1 is gaming, a transaction without
     * payment method is an offer, otherwise a transaction.
     */
    private static class Event {

        Game game;

        int levelID;

        int playTimeSeconds;

        Instant playTime;

        /**
         * -1 marks "no item offered" and is tested together with transaction == null when
         * classifying the event.
         */
        int itemID = -1;

        Transaction transaction;

        boolean isDeinstallation;
    }

    private static class Transaction {

        /**
         * Stays null when the offer is not bought, which is what separates an offer row from a
         * transaction row.
         */
        String paymentMethod;

        double price;

        double offerPrice;
    }

    /**
     * Day numbers follow java.time DayOfWeek.getValue, where Monday is 1 and Sunday is 7.
     */
    private static final Integer WEEKEND_SATURDAY = 6;

    private static final Integer WEEKEND_SUNDAY = 7;

    private static final Integer WEEKEND_START_FRIDAY_CUT_OFF_HOUR = 22;

    private static final Integer WEEKEND_END_SUNDAY_CUT_OFF_HOUR = 23;

    /**
     * Candidate days for isWeekend; Friday (5) is listed because its late hours also count, the
     * cut-off hours decide the rest.
     */
    private static List<Integer> weekend = Arrays.asList(5, WEEKEND_SATURDAY, WEEKEND_SUNDAY);

    /**
     * Column names and value types of the master data set; the same metadata is published at
     * design time by the constructor.
     */
    private final static ExampleSetCreator MASTER_DATA_CREATOR = new ExampleSetCreator(new String[] { "UserID", "FirstName", "Gender", "Birthday", "PostalCode" },
            new int[] { Ontology.INTEGER, Ontology.POLYNOMINAL, Ontology.BINOMINAL, Ontology.DATE_TIME, Ontology.INTEGER }, false);

    /**
     * Column names and value types of the event data set; a row only sets the columns that fit its
     * type.
     */
    private final static ExampleSetCreator EVENT_DATA_CREATOR = new ExampleSetCreator(
            new String[] { "UserID", "GameID", "Timestamp", "Type", "Level", "Time", "ItemID", "Price", "OfferPrice", "PaymentMethod" }, new int[] { Ontology.INTEGER,
                                                                                                                                                Ontology.POLYNOMINAL, Ontology.DATE_TIME, Ontology.POLYNOMINAL, Ontology.INTEGER,
                                                                                                                                                Ontology.INTEGER, Ontology.INTEGER, Ontology.REAL, Ontology.REAL, Ontology.POLYNOMINAL });

    private static final String PARAMETER_LOCATION_DATA = "location_data";

    private static final String PARAMETER_FIRST_NAME_DATA = "first_name_data";

    private static final String PARAMETER_DEVICE_DATA = "device_data";

    private static final String PARAMETER_GAME_DATA = "game_data";

    private static final String PARAMETER_USERS = "number_of_users";

    private static final String PARAMETER_ITEMS = "number_of_items";

    /**
     * Cumulative thresholds matched against a uniform draw, paired index by index with
     * PAYMENT_METHODS; the steps give shares of 10%, 20%, 50%, 15% and 5%.
     */
    private double[] PAYMENT_METHOD_DISTRIBUTION = new double[] { 0.1d, 0.3d, 0.8d, 0.95d, 1d };

    private String[] PAYMENT_METHODS = new String[] { "Wire Transfer", "Credit Card", "Paypal", "Klarna", "Coupon" };

    /**
     * Possible item prices, chosen by the cumulative thresholds in PRICE_DISTRIBUTION with the
     * same index.
     */
    private double[] PRICES = new double[] { 0.1d, 0.2d, 0.33d, 0.5d, 1d, 1.1d, 1.2d, 1.5d, 2d, 2.5d, 3d, 4.5d, 5d, 7d, 7.5d, 9.5d, 10d, 12d, 15d, 18d, 20d, 25d, 35d, 45d };

    /**
     * Cumulative probabilities; a draw of 0.12 first meets 0.14 at index 2 and gives price 0.33.
     * The last threshold is 1, so any draw below 1 finds a price.
     */
    private double[] PRICE_DISTRIBUTION = new double[] { 0.05d, 0.1d, 0.14d, 0.3d, 0.42d, 0.47d, 0.52d, 0.57d, 0.65d, 0.7d, 0.77d, 0.81d, 0.84d, 0.87d, 0.89d, 0.92d, 0.93d,
            0.945d, 0.96d, 0.97d, .978D, .99D, 1d };

    /**
     * Cumulative thresholds for the offer price: 60% keep the price, 15% take 0.01 off, 5% get 10%
     * off and 20% pay 10% more, via the two modifier arrays below.
     */
    private double[] PRICE_MODIFIER_DISTRIBUTION = new double[] { 0.6d, 0.75d, 0.8d, 1d };

    private double[] PRICE_ABSOLUTE_MODIFIER = new double[] { 0d, -0.01d, 0d, 0d };

    private double[] PRICE_RELATIVE_MODIFIER = new double[] { 1d, 1d, 0.9d, 1.1d };

    /**
     * Its density over the user's age, not a sample, sets professionalism; with shape 10 and scale
     * 2.9 it peaks near age 26.1, where 4 times the density is about 0.18.
     */
    private GammaDistribution PROFESSIONALISM_DISTRIBUTION = new GammaDistribution(10, 2.9);

    /**
     * Age in years; shape 9 and scale 2.8 give a mean of 25.2 years.
     */
    private GammaDistribution AGE_DISTRIBUTION = new GammaDistribution(9, 2.8);

    /**
     * Total hours a user plays one game before deinstalling; shape 0.5 and scale 32 give a mean of
     * 16 hours with a long tail.
     */
    private GammaDistribution GAME_TOTAL_PLAY_HOURS_DISTRIBUTION = new GammaDistribution(0.5d, 32d);

    private NormalDistribution DIFFICULTY_DISTRIBUTION = new NormalDistribution(1d, 0.2d);

    private NormalDistribution LEVEL_DISTRIBUTION = new NormalDistribution(32d, 8d);

    /**
     * Extra play minutes per level; mean 4.5 minutes, i.e. 270 seconds once multiplied by 60.
     */
    private GammaDistribution LEVEL_PLAY_TIME_DISTRIBUTION = new GammaDistribution(9d, 0.5d);

    /**
     * Days between a game's publication and the user's first session; mean 400 days.
     */
    private GammaDistribution GAME_START_DISTRIBUTION = new GammaDistribution(2, 200d);

    /**
     * Minutes of a short break inside a day; mean 72 minutes.
     */
    private GammaDistribution GAME_INDAY_BREAK_DISTRIBUTION = new GammaDistribution(1.2d, 60d);

    /**
     * Used twice per long break, once as whole days and once scaled to minutes; mean 4 days each.
     */
    private GammaDistribution GAME_DAY_BREAK_DISTRIBUTION = new GammaDistribution(2d, 2d);

    private OutputPort masterDataOutputPort = getOutputPorts().createPort("master data set");

    private OutputPort eventDataOutputPort = getOutputPorts().createPort("event data set");

    /**
     * Variable set of input ports whose objects are forwarded unchanged to matching output ports.
     */
    private OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();

    public GenerateTrainingDataOperator(OperatorDescription description) {
        super(description);
        // Publishing fixed metadata lets later operators see both output schemas before the
        // process runs.
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(masterDataOutputPort, MASTER_DATA_CREATOR.getMetaData()));
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(eventDataOutputPort, EVENT_DATA_CREATOR.getMetaData()));
        getTransformer().addRule(throughExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Seeded from this operator's random generator parameters, so runs with the same seed draw
        // the same sequence of values.
        RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(this);
        try {
            // {Postalcode, Population, Population::Male}
            ExampleSet locationSet = getRepositoryData(PARAMETER_LOCATION_DATA);

            // {FirstName, Gender}
            ExampleSet firstNameSet = getRepositoryData(PARAMETER_FIRST_NAME_DATA);

            // {Brand, MarketingName}
            ExampleSet deviceSet = getRepositoryData(PARAMETER_DEVICE_DATA);

            // {GameID, GameTitle, Category, Published}
            ExampleSet gameSet = getRepositoryData(PARAMETER_GAME_DATA);

            // Sum of Population over all areas is the range of person indices that generateUser
            // maps onto postal codes.
            Attribute populationAttribute = locationSet.getAttributes().get("Population");
            locationSet.recalculateAttributeStatistics(populationAttribute);
            double totalPopulation = locationSet.getStatistics(populationAttribute, "sum");

            int totalItems = getParameterAsInt(PARAMETER_ITEMS);
            double[] itemPrices = new double[totalItems];

            // Each item gets one fixed price for the whole run, so all offers of the same item
            // share a base price.
            for (int i = 0; i < totalItems; i++) {
                double priceDensity = randomGenerator.nextDouble();
                for (int j = 0; j < PRICE_DISTRIBUTION.length; j++) {
                    if (priceDensity <= PRICE_DISTRIBUTION[j]) {
                        itemPrices[i] = PRICES[j];
                        break;
                    }
                }
            }
            Attribute categoryAttribute = gameSet.getAttributes().get("Category");
            Attribute publicationYearAttribute = gameSet.getAttributes().get("Published");
            Attribute gameIDAttribute = gameSet.getAttributes().get("GameID");
            Attribute gameTitleAttribute = gameSet.getAttributes().get("GameTitle");
            gameSet.recalculateAttributeStatistics(publicationYearAttribute);
            // The newest publication year is the reference point for back-dating every game.
            double latestPublicationYear = gameSet.getStatistics(publicationYearAttribute, "maximum");
            List<Game> games = new ArrayList<>();
            for (Example example : gameSet) {
                Game game = new Game();
                game.category = example.getNominalValue(categoryAttribute);
                game.gameID = example.getNominalValue(gameIDAttribute);
                game.gameTitle = example.getNominalValue(gameTitleAttribute);
                // Up to a year before now, then one 365-day year back per year of age; with a
                // newest year of 2020, a 2017 game is moved another 1095 days back.
                game.publicationDate = Instant.now().minus(randomGenerator.nextLongInRange(0, 365), ChronoUnit.DAYS).minus(
                        (long) (latestPublicationYear - example.getValue(publicationYearAttribute)) * 365, ChronoUnit.DAYS);
                // At least 5 levels even when the normal sample (mean 32) is low.
                game.numberOfLevels = (int) Math.max(LEVEL_DISTRIBUTION.sample(), 5d);
                game.difficulty = DIFFICULTY_DISTRIBUTION.sample();
                games.add(game);
            }

            // Random starting ID below 34682; later users take consecutive IDs.
            int userID = randomGenerator.nextInt(34682);
            List<User> users = new LinkedList<>();
            // The parameter is read again on each loop check.
            for (int i = 0; i < getParameterAsInt(PARAMETER_USERS); i++) {
                User user = generateUser(randomGenerator, locationSet, (int) totalPopulation, firstNameSet, deviceSet);
                user.id = userID++;
                users.add(user);

                // Scale grows with professionalism (at most about 3.6 at 0.18), so more
                // professional users tend to play more games.
                WeibullDistribution numberOfGamesDistribution = new WeibullDistribution(1.8d, user.professionalism * 20);
                // Clamped to at least one game and at most the number of games.
                int numberOfGames = Math.min(games.size(), Math.max(1, (int) numberOfGamesDistribution.sample()));
                // Games are drawn without replacement from a copy, so a user never plays the same
                // game twice.
                List<Game> availableGames = new ArrayList<>(games);
                for (int j = 0; j < numberOfGames; j++) {
                    Game selectedGame = availableGames.remove(randomGenerator.nextIntInRange(0, availableGames.size()));
                    Instant virtualNow = selectedGame.publicationDate.plus((int) GAME_START_DISTRIBUTION.sample(), ChronoUnit.DAYS);

                    // Pushes the first session forward in steps of 0 to 864 days until the user is
                    // at least 1200 days old.
                    while (virtualNow.isBefore(user.birthday.plus(1200, ChronoUnit.DAYS))) {
                        virtualNow = virtualNow.plus(randomGenerator.nextInt(865), ChronoUnit.DAYS);
                    }
                    boolean hasStoppedPlaying = false;
                    double maxPlayTimeSeconds = GAME_TOTAL_PLAY_HOURS_DISTRIBUTION.sample() * 3600d;
                    double totalPlayTimeSeconds = 0d;
                    // Sessions run until the game is deinstalled or the virtual clock passes the
                    // real current time; each pass replays the levels from 0.
                    while (!hasStoppedPlaying && ! virtualNow.isAfter(Instant.now())) {
                        for (int level = 0; level < selectedGame.numberOfLevels; level++) {
                            // A level is played with probability 1 minus professionalism, so less
                            // professional users produce more events.
                            if (randomGenerator.nextDouble() > user.professionalism) {
                                Event event = new Event();
                                event.game = selectedGame;
                                event.levelID = level;
                                event.playTime = virtualNow;
                                // Fixed per game and level: for an absolute hash of 7 at level 0
                                // it is 7; the product can overflow and Math.abs of
                                // Integer.MIN_VALUE stays negative, so the remainder can be
                                // negative.
                                int playTimeDefault = (Math.abs(event.game.gameID.hashCode()) * (level + 1)) % 300;
                                if (playTimeDefault < 0) {
                                    // Brings a negative remainder back into 0 to 299.
                                    playTimeDefault = playTimeDefault + 300;
                                }
                                event.playTimeSeconds = playTimeDefault + (int) Math.max(LEVEL_PLAY_TIME_DISTRIBUTION.sample() * 60d, 0d);
                                totalPlayTimeSeconds += event.playTimeSeconds;
                                // with 33% chance the user will see an offer
                                if (randomGenerator.nextDouble() < 0.33) {
                                    // Any item may be offered; its base price comes from
                                    // itemPrices drawn earlier.
                                    event.itemID = randomGenerator.nextInt(totalItems);
                                    event.transaction = new Transaction();
                                    event.transaction.price = itemPrices[event.itemID];
                                    // select a discount modifier to the price
                                    double discountDensity = randomGenerator.nextDouble();
                                    for (int discount = 0; discount < PRICE_MODIFIER_DISTRIBUTION.length; discount++) {
                                        if (discountDensity <= PRICE_MODIFIER_DISTRIBUTION[discount]) {
                                            // For a price of 2 the four buckets give 2, 1.99, 1.8
                                            // and 2.2.
                                            event.transaction.offerPrice = event.transaction.price * PRICE_RELATIVE_MODIFIER[discount] + PRICE_ABSOLUTE_MODIFIER[discount];
                                            break;
                                        }
                                    }

                                    // only some offers get a payment method and become a
                                    // transaction, the others stay offers
                                    if (user.professionalism / 5 > randomGenerator.nextDouble()) {
                                        // select the payment method
                                        double methodDensity = randomGenerator.nextDouble();
                                        for (int method = 0; method < PAYMENT_METHOD_DISTRIBUTION.length; method++) {
                                            if (methodDensity <= PAYMENT_METHOD_DISTRIBUTION[method]) {
                                                event.transaction.paymentMethod = PAYMENT_METHODS[method];
                                                break;
                                            }
                                        }
                                    }
                                }

                                // The clock moves on by the level's play time, so the next event
                                // is stamped after this one ends.
                                user.events.add(event);
                                virtualNow = virtualNow.plus(event.playTimeSeconds, ChronoUnit.SECONDS);
                            }
                            // Dividing professionalism by 3 on weekends lowers the threshold, so a
                            // break is more likely then; this runs after every level, played or
                            // not.
                            if (randomGenerator.nextDouble() > ((user.professionalism / (isWeekend(virtualNow) ? 3 : 1)))) {
                                virtualNow = virtualNow.plus((long) (GAME_INDAY_BREAK_DISTRIBUTION.sample() * 60d), ChronoUnit.SECONDS);
                                // A long break follows only after a short one, again more likely
                                // on weekends through the divisor 4.
                                if (randomGenerator.nextDouble() > ((user.professionalism / (isWeekend(virtualNow) ? 4 : 1)))) {
                                    virtualNow = virtualNow.plus((long) (GAME_DAY_BREAK_DISTRIBUTION.sample()), ChronoUnit.DAYS);
                                    // Adds a fractional day as minutes on top of the whole days
                                    // from the previous line.
                                    virtualNow = virtualNow.plus((long) (GAME_DAY_BREAK_DISTRIBUTION.sample() * 24d * 60d), ChronoUnit.MINUTES);
                                }
                            }

                            // Checked after each level, so the deinstallation is stamped at the
                            // clock after any break and ends this game for the user.
                            if (totalPlayTimeSeconds > maxPlayTimeSeconds) {
                                Event event = new Event();
                                event.game = selectedGame;
                                event.levelID = -1;
                                event.playTime = virtualNow;
                                event.isDeinstallation = true;
                                user.events.add(event);
                                hasStoppedPlaying = true;
                                break;
                            } else if (virtualNow.isAfter(Instant.now())) {
                                hasStoppedPlaying = true;
                                System.out.println("Reached today after " + totalPlayTimeSeconds + "s and would continue until " + maxPlayTimeSeconds + "s.");
                                break;
                            }
                        }
                    }
                }
            }
            // Rows are written only after the whole simulation, user by user, each followed by
            // that user's events in list order.
            ExampleSetCreator masterCreator = MASTER_DATA_CREATOR.getInstance();
            ExampleSetCreator eventCreator = EVENT_DATA_CREATOR.getInstance();
            for (User user : users) {
                masterCreator.setValue("UserID", user.id);
                masterCreator.setValue("FirstName", user.firstName);
                masterCreator.setValue("Gender", user.isMale ? "male" : "female");
                // Date-time values are written as epoch milliseconds.
                masterCreator.setValue("Birthday", user.birthday.toEpochMilli());
                masterCreator.setValue("PostalCode", user.postalcode);
                masterCreator.commit();
                for (Event event : user.events) {
                    eventCreator.setValue("UserID", user.id);
                    eventCreator.setValue("GameID", event.game.gameID);
                    eventCreator.setValue("Timestamp", event.playTime.toEpochMilli());
                    if (event.isDeinstallation) {
                        eventCreator.setValue("Type", "deinstallation");
                    } else if (event.transaction == null && event.itemID == -1) {
                        eventCreator.setValue("Type", "gaming");
                        eventCreator.setValue("Level", event.levelID);
                        eventCreator.setValue("Time", event.playTimeSeconds);
                    } else if (event.transaction.paymentMethod == null) {
                        eventCreator.setValue("Type", "offer");
                        eventCreator.setValue("Level", event.levelID);
                        eventCreator.setValue("Time", event.playTimeSeconds);
                        eventCreator.setValue("ItemID", event.itemID);
                        eventCreator.setValue("Price", event.transaction.price);
                        eventCreator.setValue("OfferPrice", event.transaction.offerPrice);
                    } else {
                        eventCreator.setValue("Type", "transaction");
                        eventCreator.setValue("Level", event.levelID);
                        eventCreator.setValue("Time", event.playTimeSeconds);
                        eventCreator.setValue("ItemID", event.itemID);
                        eventCreator.setValue("Price", event.transaction.price);
                        eventCreator.setValue("OfferPrice", event.transaction.offerPrice);
                        eventCreator.setValue("PaymentMethod", event.transaction.paymentMethod);
                    }
                    eventCreator.commit();
                }
            }
            // Forwards the extra inputs before the two generated sets are delivered.
            throughExtender.passDataThrough();
            masterDataOutputPort.deliver(masterCreator.finish());
            eventDataOutputPort.deliver(eventCreator.finish());
        } catch (RepositoryException e) {
            // Repository lookups from getRepositoryData surface as an operator error carrying the
            // repository message.
            throw new OperatorException("toolkit.cannot_access_repository", e, e.getMessage());
        }
    }

    /**
     * 
     * @param randomGenerator
     * @param locationSet
     *            {Postalcode, Population, Population::Male}
     * @param totalPopulation
     * @param firstNameSet
     *            {FirstName, Gender}
     * @param deviceSet
     *            {Brand, MarketingName}
     * @return a new user with postal code, gender, first name, birthday, professionalism and
     *         device, but without events.
     * @throws UndefinedParameterError
     */
    private User generateUser(RandomGenerator randomGenerator, ExampleSet locationSet, int totalPopulation, ExampleSet firstNameSet, ExampleSet deviceSet)
            throws UndefinedParameterError {
        User user = new User();

        // A person index in the range of the total population, mapped to an area by walking
        // cumulative population counts.
        int personIndex = randomGenerator.nextIntInRange(0, totalPopulation);
        {
            Attribute populationAttribute = locationSet.getAttributes().get("Population");
            Attribute postalCodeAttribute = locationSet.getAttributes().get("Postalcode");
            Attribute populationMaleAttribute = locationSet.getAttributes().get("Population::Male");
            int personsCovered = 0;

            for (Example example : locationSet) {
                double populationInArea = example.getValue(populationAttribute);
                // Running total of population; the first area whose total reaches the index holds
                // the person.
                personsCovered += populationInArea;

                // With areas of 100 and 200 people, index 150 passes the first (100) and stops at
                // the second (300).
                if (personIndex <= personsCovered) {
                    // in this postal code is that person
                    user.postalcode = (int) example.getValue(postalCodeAttribute);
                    // Uniform draw over the area's population compared with its male count, so an
                    // area with 1000 people and 480 men yields male with probability 0.48.
                    user.isMale = randomGenerator.nextDoubleInRange(0d, populationInArea) < example.getValue(populationMaleAttribute);
                    break;
                }
            }
        }

        {
            Attribute firstNameAttribute = firstNameSet.getAttributes().get("FirstName");
            Attribute genderAttribute = firstNameSet.getAttributes().get("Gender");
            Example example;
            // Rejection sampling: redraws random names until the listed gender matches the user's,
            // so the set needs at least one name of each gender drawn or the loop does not end.
            do {
                int firstNameIndex = randomGenerator.nextInt(firstNameSet.size());
                example = firstNameSet.getExample(firstNameIndex);
            } while ("male".equals(example.getValueAsString(genderAttribute)) != user.isMale);
            user.firstName = example.getValueAsString(firstNameAttribute);
        }

        {
            Instant now = Instant.now();
            double age = AGE_DISTRIBUTION.sample();
            // Years converted to days with 365.25 to cover leap years.
            user.birthday = now.minus((long) (age * 365.25d), ChronoUnit.DAYS);
            // professionalism follows the density of a gamma distribution over the user's age
            user.professionalism = 4 * PROFESSIONALISM_DISTRIBUTION.density(age);
        }

        {
            Attribute brandAttribute = deviceSet.getAttributes().get("Brand");
            Attribute modelAttribute = deviceSet.getAttributes().get("MarketingName");
            // One uniformly chosen device row, stored as brand and marketing name joined by a
            // space.
            Example deviceExample = deviceSet.getExample(randomGenerator.nextInt(deviceSet.size()));
            user.deviceID = deviceExample.getNominalValue(brandAttribute) + " " + deviceExample.getNominalValue(modelAttribute);
        }

        return user;
    }

    /**
     * Resolves the named repository location parameter to an example set.
     */
    private ExampleSet getRepositoryData(String parameterName) throws RepositoryException, UserError {
        RepositoryLocation location = getParameterAsRepositoryLocation(parameterName);
        Entry entry = location.locateEntry();
        // A missing entry and a non-data entry both raise RepositoryException, which doWork turns
        // into an operator error.
        if (entry == null) {
            throw new RepositoryException("Entry '" + location + "' does not exist.");
        } else if (entry instanceof IOObjectEntry) {
            return (ExampleSet) ((IOObjectEntry) entry).retrieveData(null);
        } else {
            throw new RepositoryException("Entry '" + location + "' is not a data entry, but " + entry.getType());
        }
    }

    /**
     * Weekend in UTC runs from Friday 22:00 to Sunday 23:00: Friday 21:59 is false, Friday 22:00
     * true, all of Saturday true, Sunday 22:59 true and 23:00 false.
     */
    public static boolean isWeekend(Instant instant) {
        final LocalDateTime date = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
        if (weekend.contains(date.getDayOfWeek().getValue())) {
            // Integer constants are unboxed for these comparisons, so they compare values.
            if (WEEKEND_SATURDAY == date.getDayOfWeek().getValue()) {
                return true;
            } else if (5 == date.getDayOfWeek().getValue() && date.getHour() >= WEEKEND_START_FRIDAY_CUT_OFF_HOUR) {
                return true;
            } else if (WEEKEND_SUNDAY == date.getDayOfWeek().getValue() && date.getHour() < WEEKEND_END_SUNDAY_CUT_OFF_HOUR) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Both counts must be at least 1; the four repository locations are required, and the
        // random generator parameters provide the seed used in doWork.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeInt(PARAMETER_USERS, "Number of Users", 1, Integer.MAX_VALUE));
        types.add(new ParameterTypeInt(PARAMETER_ITEMS, "Number of Items", 1, Integer.MAX_VALUE));
        types.add(new ParameterTypeRepositoryLocation(PARAMETER_LOCATION_DATA, "Location Data", false));
        types.add(new ParameterTypeRepositoryLocation(PARAMETER_FIRST_NAME_DATA, "First Name Data", false));
        types.add(new ParameterTypeRepositoryLocation(PARAMETER_DEVICE_DATA, "Device Data", false));
        types.add(new ParameterTypeRepositoryLocation(PARAMETER_GAME_DATA, "Game Data", false));
        types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
