package de.seldelia.util.jpa.dao;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.Parameter;
import javax.persistence.Query;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Base of the data access objects of one entity class. A DAO is made by
 * {@link #newInstance(Class, Class, EntityManager)}, which implements its abstract {@link Finder}
 * methods.
 * 
 * @param <E> entity class
 */
public abstract class BaseDAO<E> {

	/** Runs the named query of a finder, its arguments bound to ?1, ?2 ... as far as it uses them */
	private static final InvocationHandler FINDER = (dao, method, args) -> {
		Query query = ((BaseDAO<?>) dao).entityManager.createNamedQuery(method.getAnnotation(Finder.class).value());
		for (Parameter<?> parameter : query.getParameters()) {
			query.setParameter(parameter.getPosition(), args[parameter.getPosition() - 1]);
		}
		return query.getResultList();
	};

	/** Generated subclass of each DAO class */
	private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<Class<?>, Class<?>>();

	protected EntityManager entityManager;
	protected Class<E> entityClass;

	/**
	 * Creates a DAO of the given class, abstract or not, working with the given entity manager.
	 */
	public static <D extends BaseDAO<E>, E> D newInstance(Class<D> daoClass, Class<E> entityClass,
			EntityManager entityManager) {
		Class<?> implementation = IMPLEMENTATIONS.computeIfAbsent(daoClass, type -> new ByteBuddy().subclass(type)
				.method(ElementMatchers.isAnnotatedWith(Finder.class)).intercept(InvocationHandlerAdapter.of(FINDER))
				.make().load(type.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded());
		try {
			D dao = daoClass.cast(implementation.getDeclaredConstructor().newInstance());
			dao.entityClass = entityClass;
			dao.entityManager = entityManager;
			return dao;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + daoClass.getName(), e);
		}
	}

	public void createEntity(E entity) {
		entityManager.persist(entity);
	}

	/**
	 * @return the managed entity, which callers go on with
	 */
	public E updateEntity(E entity) {
		return entityManager.merge(entity);
	}

	public void removeEntity(E entity) {
		entityManager.remove(entity);
	}

	/**
	 * @return the entity with the given primary key, null if there is none
	 */
	public E findByPrimaryKey(Object primaryKey) {
		return entityManager.find(entityClass, primaryKey);
	}
}
