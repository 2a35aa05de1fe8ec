/*
 * Builds already-completed EitherT values over Future, and adds a step that runs after an EitherT
 * finishes; any exception thrown along the way is turned into a Left through
 * errorProducer.onException.
 */
package net.cymerel.grease.eithert

import cats.data.EitherT

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

private[eithert] object EitherTHelpers {
  @inline def right[L, R](value: R): EitherT[Future, L, R] = either(Right(value))
  @inline def either[L, R](value: Either[L, R]): EitherT[Future, L, R] = EitherT(Future.successful(value))
  @inline def left[L, R](error: L): EitherT[Future, L, R] = either(Left(error))

  // Runs doThis once afterThis has completed; any exception (from either) becomes a Left via errorProducer
  def always[ErrorClass, R](afterThis: EitherT[Future, ErrorClass, R], errorProducer: ErrorProducer[ErrorClass])(doThis: => Unit)(implicit ctx: ExecutionContext): EitherT[Future, ErrorClass, R] = EitherT {
    afterThis.value.transformWith { tri =>
      // doThis runs whether afterThis succeeded or failed; if doThis throws, its exception
      // replaces the result of afterThis, so even a Right becomes a Left.
      Try(doThis) match {
        case Success(_) => tri match {
          case Success(eitherT)   => Future.successful(eitherT)
          case Failure(exception) => Future.successful(Left(errorProducer.onException(exception)))
        }
        case Failure(exception) => Future.successful(Left(errorProducer.onException(exception)))
      }
    }
  }
}
